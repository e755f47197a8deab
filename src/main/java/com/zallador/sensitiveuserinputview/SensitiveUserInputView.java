/*
 * Shows a row of PIN slots and animates typing, deleting, clearing and switching between showing
 * the characters and masking them with dots. Each slot comes from one pin_layout with a line image
 * (imgPinInput), a text view (txtPinInput) and a dot image (imgPinDot), and child index i is digit
 * i. cursorPosition holds the number of entered characters and also picks the slot whose line
 * blinks. insertNumber, deleteLastNumber, resetInput and setupInput move that cursor and start
 * AnimatorSets; an end listener restores resting alphas and reports the finished PIN. Slot count
 * and colours set through setters take effect only after apply().
 */
package com.zallador.sensitiveuserinputview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallador.core.BaseCompoundView;
import com.zallador.core.utils.AttrHelper;
import com.zallador.core.utils.DrawableHelper;
import com.zallador.sensitiveuserinputview.interfaces.OnPinEnteredListener;

public class SensitiveUserInputView extends BaseCompoundView {
    private static final String TAG = SensitiveUserInputView.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Display modes stored in pinNumberVisibility: VISIBLE_PIN shows each entered character in its
     * text view and HIDDEN_PIN shows the dot image instead; the animations and resetAlpha test the
     * field against these two values.
     */
    public static final int VISIBLE_PIN = 4;
    public static final int HIDDEN_PIN = 5;

    private int pinNumberVisibility = HIDDEN_PIN;

    /**
     * Number of slots. It stays 0 when the view is built without attributes, and insertNumber
     * throws until setPinLength and apply have created the slots.
     */
    private int digits;
    /**
     * Set by insertNumber and cleared by the end listener when it reports a complete PIN, so each
     * insert leads to at most one onPinEntered call.
     */
    private boolean newlyEntered;

    /**
     * A colour of 0 means not set: slots keep the colour from their layout and the recolouring
     * branches are skipped.
     */
    @ColorInt
    private int pinFocusColor;
    @ColorInt
    private int pinDotColor;
    @ColorInt
    private int pinTextColor;
    @ColorInt
    private int remainingDigitsColor;
    /**
     * Alpha of the slots after the cursor, used by setupTextAndFocusColor, resetAlpha,
     * setupDeletePress and the reset fade.
     */
    @FloatRange(from = 0f, to = 1f)
    private float remainingDigitsAlpha;

    /**
     * Ranges from 0 to digits. When it equals digits every slot is filled and there is no cursor
     * slot, which is why callers check cursorPosition < digits before getChildAt(cursorPosition).
     */
    @IntRange(from = 0)
    private int cursorPosition;
    /**
     * Entry or cursor-blink set that is currently running; endAnimations ends it before a new one
     * starts.
     */
    private AnimatorSet animatorSet;
    /**
     * Kept apart so that a second showInput or hideInput can end the fades of the first.
     * endAnimations does not touch it.
     */
    private AnimatorSet showHideAnimatorSet;
    /**
     * Fade started by resetInput. endAnimations ends it so that a new insert does not run
     * alongside the clearing fades.
     */
    private AnimatorSet resetAnimatorSet;

    private OnPinEnteredListener pinEnteredListener;

    public SensitiveUserInputView(Context context) {
        this(context, null);
    }

    public SensitiveUserInputView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SensitiveUserInputView(Context context, @Nullable AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        // Without attributes nothing is read, digits stays 0 and no slots are added. The caller
        // must then use setPinLength and the setters, followed by apply.
        if (attrs == null) return;

        digits = AttrHelper.resolveInt(
                context, attrs, R.styleable.SensitiveUserInputView, R.styleable.SensitiveUserInputView_digits);
        pinFocusColor = AttrHelper.resolveColor(
                context, attrs, R.styleable.SensitiveUserInputView, R.styleable.SensitiveUserInputView_pinFocusColor, android.R.color.white);
        pinDotColor = AttrHelper.resolveColor(
                context, attrs, R.styleable.SensitiveUserInputView, R.styleable.SensitiveUserInputView_pinDotColor);
        pinTextColor = AttrHelper.resolveColor(
                context, attrs, R.styleable.SensitiveUserInputView, R.styleable.SensitiveUserInputView_pinTextColor);
        remainingDigitsColor = AttrHelper.resolveColor(
                context, attrs, R.styleable.SensitiveUserInputView, R.styleable.SensitiveUserInputView_remainingDigitsColor);
        remainingDigitsAlpha = AttrHelper.resolveFloat(
                context, attrs, R.styleable.SensitiveUserInputView, R.styleable.SensitiveUserInputView_remainingDigitsAlpha);
        // Slots are added only after digits has been read, because the loop count comes from it.
        addPinDigitsView(context);
    }

    @Override
    protected void onLayoutInflated() {
        // With no slots there is nothing to tint, and getChildAt(0) in setUpCursor would have no
        // child.
        if (digits == 0) return;

        setupAttributes();
        setUpCursor();
    }

    private void addPinDigitsView(Context context) {
        // Adds one pin_layout per digit in order; the rest of the class relies on getChildAt(i)
        // being digit i.
        for (int i = 0; i < digits; i++) {
            addView(context, R.layout.pin_layout);
        }
    }

    private void setupPinDigitsView(Context context) {
        // An unchanged slot count keeps the existing slots and the entered input. Any other count
        // moves the cursor back to 0 and rebuilds every slot, which discards what was typed.
        if (getChildCount() == digits) return;
        cursorPosition = 0;
        if (getChildCount() > 0) removeAllViews();
        addPinDigitsView(context);
    }

    /**
     * Apply attributes defined in the layout
     */
    private void setupAttributes() {
        setupTextAndFocusColor();
    }

    private void setupTextAndFocusColor() {
        final boolean defaultPinFocusColor = pinFocusColor == 0;
        final boolean defaultPinTextColor = pinTextColor == 0;
        final boolean defaultPinDotColor = pinDotColor == 0;
        final boolean defaultRemainingDigitsColor = remainingDigitsColor == 0;

        // If none of the four colours was set, the layout's own colours are left as they are.
        if (defaultPinFocusColor && defaultPinTextColor && defaultRemainingDigitsColor && defaultPinDotColor) {
            // If default color use the default color defined in the layout
            return;
        }

        final Context context = getContext();

        for (int i = 0; i < getChildCount(); i++) {
            View pinView = getChildAt(i);
            ImageView imgPinInput = pinView.findViewById(R.id.imgPinInput);

            // Set the PIN view background color
            if (i > cursorPosition) {
                // Slots after the cursor get the remaining colour, falling back to the focus
                // colour, plus the dimming alpha; the cursor slot and the slots before it get the
                // focus colour. For example, with digits 4 and cursorPosition 1, slots 0 and 1
                // take the focus colour and slots 2 and 3 are dimmed.
                if (!defaultRemainingDigitsColor) {
                    setupVectorDrawableColor(context, imgPinInput, remainingDigitsColor);
                } else if (!defaultPinFocusColor) {
                    //setup remaining input lines with focus color
                    setupVectorDrawableColor(context, imgPinInput, pinFocusColor);
                }

                imgPinInput.setAlpha(remainingDigitsAlpha);
            } else if (!defaultPinFocusColor) {
                setupVectorDrawableColor(context, imgPinInput, pinFocusColor);
            }

            // Set the PIN text color
            if (!defaultPinTextColor) {
                TextView txtPinText = pinView.findViewById(R.id.txtPinInput);
                txtPinText.setTextColor(pinTextColor);
            }

            // Set the PIN dot color
            if (!defaultPinDotColor) {
                ImageView imgPinDot = pinView.findViewById(R.id.imgPinDot);
                setupVectorDrawableColor(context, imgPinDot, pinDotColor);
            }
        }
    }

    private void setupVectorDrawableColor(Context context, @NonNull ImageView imageView, @ColorInt int recolor) {
        // Tints whatever drawable the ImageView holds now with the given colour through
        // DrawableHelper, and puts the result back on the same view.
        DrawableHelper.newInstance(context)
                .setColor(recolor)
                .setDrawable(imageView.getDrawable())
                .tint()
                .applyTo(imageView);
    }

    // Set all digits alpha to initial values
    private void resetAlpha() {
        // Runs from the end listener after entry and blink sets and restores the resting state.
        // Slots after the cursor are dimmed; the cursor slot and the slots before it are at full
        // alpha, with only the text or only the dot opaque, depending on the mode. Visibility is
        // not changed here, so a cleared slot whose text and dot are INVISIBLE stays blank even at
        // alpha 1.
        for (int i = 0; i < getChildCount(); i++) {
            View rootItemView = getChildAt(i);
            ImageView imgPinInput = rootItemView.findViewById(R.id.imgPinInput);
            if (i > cursorPosition) {
                imgPinInput.setAlpha(remainingDigitsAlpha);
            } else {
                imgPinInput.setAlpha(1f);
                TextView txtCurrentPinInput = rootItemView.findViewById(R.id.txtPinInput);
                ImageView imgCurrentPinDot = rootItemView.findViewById(R.id.imgPinDot);
                if (pinNumberVisibility == HIDDEN_PIN) {
                    txtCurrentPinInput.setAlpha(0f);
                    imgCurrentPinDot.setAlpha(1f);
                } else if (pinNumberVisibility == VISIBLE_PIN) {
                    txtCurrentPinInput.setAlpha(1f);
                    imgCurrentPinDot.setAlpha(0f);
                }
            }
        }
    }

    private void setUpCursor() {
        // Ending the running sets first leaves only one blink, and ending them also fires their
        // end listeners, so resetAlpha runs before the new blink starts. cursorPosition must be a
        // valid child index, below digits.
        endAnimations();
        ImageView imgNextFocused = getChildAt(cursorPosition).findViewById(R.id.imgPinInput);
        animatorSet = startBlinkAnimation(imgNextFocused);
    }

    private void setUpCursor(@NonNull ImageView imageView) {
        animatorSet = startBlinkAnimation(imageView);
    }

    private void endAnimations() {
        // AnimatorSet.end() jumps every child to its final value and calls onAnimationEnd. Ending
        // here can therefore trigger the completed-PIN callback of an entry animation that is
        // still running.
        if (resetAnimatorSet != null) {
            resetAnimatorSet.end();
            resetAnimatorSet = null;
        }
        if (animatorSet != null) {
            animatorSet.end();
            animatorSet = null;
        }
    }

    @NonNull
    private AnimatorSet startEnteredAnimation(@NonNull final TextView txtCurrentPinInput, @NonNull final ImageView imgCurrentPinDot, @Nullable ImageView imgNextFocused) {
        // Picks the entry animation by the current mode. imgNextFocused is null when the entered
        // character filled the last slot.
        if (pinNumberVisibility == VISIBLE_PIN) {
            return startVisibleAnimation(txtCurrentPinInput, imgNextFocused);
        } else {
            return startHiddenAnimation(txtCurrentPinInput, imgCurrentPinDot, imgNextFocused);
        }
    }

    private AnimatorSet startVisibleAnimation(@NonNull final TextView txtCurrentPinInput, @Nullable ImageView imgNextFocused) {
        final AnimatorSet animatorSet = new AnimatorSet();

        final ObjectAnimator textFadeIn = ObjectAnimator.ofFloat(txtCurrentPinInput, ALPHA, 0, 1).setDuration(400);
        animatorSet.play(textFadeIn);

        if (imgNextFocused != null) {
            // Keyframes 1, 1, 0.5, 0.5, 0.5 over 500 ms make four 125 ms steps: alpha holds at 1,
            // drops to 0.5 by 250 ms and then holds. REVERSE with INFINITE mirrors this into a
            // 1000 ms blink cycle, which begins 750 ms after the set starts.
            final ObjectAnimator blink = ObjectAnimator.ofFloat(imgNextFocused, ALPHA, 1, 1, 0.5f, 0.5f, 0.5f).setDuration(500);
            blink.setRepeatMode(ValueAnimator.REVERSE);
            blink.setRepeatCount(ValueAnimator.INFINITE);
            animatorSet.play(blink).after(750);
        }

        textFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // hideInput may change the mode before the fade starts, so the text is revealed
                // only if the view is still in visible mode.
                if (pinNumberVisibility == VISIBLE_PIN) {
                    txtCurrentPinInput.setVisibility(VISIBLE);
                }
            }
        });

        // Because the blink repeats forever, this set ends only through end(). Without a next slot
        // it ends after the 400 ms text fade, and that is when the full PIN is reported.
        setUpResetAnimationListener(animatorSet);

        animatorSet.start();

        return animatorSet;
    }

    private AnimatorSet startHiddenAnimation(@NonNull final TextView txtCurrentPinInput, @NonNull final ImageView imgCurrentPinDot, @Nullable ImageView imgNextFocused) {
        // The character appears at full alpha at once. After 400 ms it fades out over 200 ms while
        // the dot fades in over 400 ms, so the typed digit can be read briefly before it is
        // masked.
        txtCurrentPinInput.setVisibility(VISIBLE);
        txtCurrentPinInput.setAlpha(1f);
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(txtCurrentPinInput, ALPHA, 1, 0).setDuration(200);
        final ObjectAnimator dotFadeIn = ObjectAnimator.ofFloat(imgCurrentPinDot, ALPHA, 0, 1).setDuration(400);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeOut).after(400);
        animatorSet.play(dotFadeIn).after(400);

        if (imgNextFocused != null) {
            final ObjectAnimator blink = ObjectAnimator.ofFloat(imgNextFocused, ALPHA, 1, 1, 0.5f, 0.5f, 0.5f).setDuration(500);
            blink.setRepeatMode(ValueAnimator.REVERSE);
            blink.setRepeatCount(ValueAnimator.INFINITE);

            // The blink waits both for the fade-out to end, at 600 ms, and for a 750 ms delay, so
            // it starts at 750 ms. Without a next slot the set ends when the dot fade ends, at 800
            // ms.
            animatorSet.play(fadeOut).before(blink);
            animatorSet.play(blink).after(750);
        }

        dotFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // The dot is revealed only if the mode is still hidden when its fade starts.
                if (pinNumberVisibility == HIDDEN_PIN)
                    imgCurrentPinDot.setVisibility(VISIBLE);
            }
        });

        setUpResetAnimationListener(animatorSet);

        animatorSet.start();

        return animatorSet;
    }

    private void setUpResetAnimationListener(@NonNull AnimatorSet animatorSet) {
        // Attached to entry and blink sets but not to the reset set. It fires both when a set
        // completes and when end() is called on it.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                resetAlpha();

                // Reports only when the last slot is filled, a listener is set and the flag from
                // insertNumber is still set. Clearing the flag before the call keeps a later end()
                // in the same state from reporting again.
                if (cursorPosition >= digits && pinEnteredListener != null && newlyEntered) {
                    newlyEntered = false;
                    pinEnteredListener.onPinEntered(getInputSecureString());
                }
            }
        });
    }

    private AnimatorSet startBlinkAnimation(@NonNull ImageView imgFocused) {
        // Same 1000 ms blink cycle as in the entry animations, after a 400 ms delay. Since it
        // never completes, its end listener runs only when the set is ended.
        final ObjectAnimator blink = ObjectAnimator.ofFloat(imgFocused, ALPHA, 1, 1, 0.5f, 0.5f, 0.5f).setDuration(500);
        blink.setRepeatMode(ValueAnimator.REVERSE);
        blink.setRepeatCount(ValueAnimator.INFINITE);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(blink).after(400);
        setUpResetAnimationListener(animatorSet);
        animatorSet.start();

        return animatorSet;
    }

    private void clearAllAnimation(@NonNull ImageView currentImageView, @NonNull TextView nextFocusedTextView, @NonNull ImageView nextFocusedImageView, @NonNull ImageView nextFocusedDot) {
        // clearAnimation stops only view animations started with View.startAnimation; the
        // AnimatorSets of this class are stopped by endAnimations.
        clearAllAnimations(nextFocusedTextView, nextFocusedImageView, nextFocusedDot);
        currentImageView.clearAnimation();
    }

    private void clearAllAnimations(@NonNull TextView nextFocusedTextView, @NonNull ImageView nextFocusedImageView, @NonNull ImageView nextFocusedDot) {
        nextFocusedDot.clearAnimation();
        nextFocusedTextView.clearAnimation();
        nextFocusedImageView.clearAnimation();
    }

    private void setupDeletePress(@Nullable ImageView focusedImageView, @NonNull TextView nextFocusedTextView, @NonNull ImageView nextFocusedImageView, @NonNull ImageView nextFocusedDot) {
        // focusedImageView is the slot that held the cursor before the deletion. It is null when
        // every slot was filled, because there was then no cursor slot to dim.
        if (focusedImageView == null) {
            clearAllAnimations(nextFocusedTextView, nextFocusedImageView, nextFocusedDot);
        } else {
            clearAllAnimation(focusedImageView, nextFocusedTextView, nextFocusedImageView, nextFocusedDot);
            // The old cursor slot goes back to the dimmed look of a remaining slot.
            focusedImageView.setAlpha(remainingDigitsAlpha);
            if (remainingDigitsColor != 0)
                setupVectorDrawableColor(getContext(), focusedImageView, remainingDigitsColor);
        }

        // A space marks the slot as empty. Both text and dot are hidden, so the slot shows only
        // its blinking line.
        setText(' ', nextFocusedTextView);
        nextFocusedTextView.setVisibility(INVISIBLE);
        nextFocusedDot.setVisibility(INVISIBLE);
        animatorSet = startBlinkAnimation(nextFocusedImageView);
    }

    public void insertNumber(char number) {
        if (digits == 0 || getChildCount() == 0)
            throw new IllegalArgumentException("PIN length must be greater than 0. PIN length = " + digits);

        // A full PIN ignores further characters until a delete or reset.
        if (cursorPosition >= digits) {
            return;
        }
        newlyEntered = true;
        // Ends the previous blink; its end listener runs resetAlpha with the old cursorPosition.
        endAnimations();

        View pinRootView = getChildAt(cursorPosition);
        final TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
        final ImageView imgPinDot = pinRootView.findViewById(R.id.imgPinDot);
        ImageView imgPinInput = pinRootView.findViewById(R.id.imgPinInput);

        // Focus the PIN view
        if (pinFocusColor != 0)
            setupVectorDrawableColor(getContext(), imgPinInput, pinFocusColor);

        // Setup cursor to the next PIN view
        cursorPosition++;
        // After the increment cursorPosition points at the slot that blinks next. When it reaches
        // digits there is none, so the entry set ends by itself and reports the PIN. For example,
        // with digits 4 and cursorPosition 3 the insert sets it to 4, and the callback runs about
        // 400 ms later in visible mode or 800 ms later in hidden mode.
        ImageView imgAfterPinInput = null;
        if (cursorPosition < digits) {
            View afterPinRootView = getChildAt(cursorPosition);
            imgAfterPinInput = afterPinRootView.findViewById(R.id.imgPinInput);
        }

        setText(number, txtPinInput);
        animatorSet = startEnteredAnimation(txtPinInput, imgPinDot, imgAfterPinInput);
    }

    private void setText(char character, @NonNull TextView txtPinInput) {
        // Writes exactly one character, so every entered slot's text has length 1, which
        // getInputCharArray relies on when it reads charAt(0).
        txtPinInput.setText(new char[]{character}, 0, 1);
    }

    public void deleteLastNumber() {
        if (cursorPosition <= 0) return;

        endAnimations();
        if (cursorPosition <= 0)
            return;

        ImageView imgFocusedPinInput = null;

        // Use cursor from previous position as a reference
        if (cursorPosition < digits) {
            // While cursorPosition < digits, the slot at cursorPosition is the one blinking and
            // has to be dimmed again. For example, with digits 4 and cursorPosition 2, slot 2 is
            // dimmed, slot 1 is cleared and starts blinking, and cursorPosition ends at 1.
            View focusedPinRootView = getChildAt(cursorPosition);
            imgFocusedPinInput = focusedPinRootView.findViewById(R.id.imgPinInput);
        }

        cursorPosition--;
        View nextFocusedPinRootView = getChildAt(cursorPosition);

        TextView txtNextFocusedPinInput = nextFocusedPinRootView.findViewById(R.id.txtPinInput);
        ImageView imgNextFocusedPinInput = nextFocusedPinRootView.findViewById(R.id.imgPinInput);
        ImageView imgNextFocusedPinDot = nextFocusedPinRootView.findViewById(R.id.imgPinDot);
        setupDeletePress(imgFocusedPinInput, txtNextFocusedPinInput, imgNextFocusedPinInput, imgNextFocusedPinDot);
    }

    /**
     * Returns currently set input as a char array wrapped in {@link SecureString} class which
     * its content can be erased.
     *
     * @return {@link SecureString} wrapped char array
     */
    @NonNull
    public SecureString getInputSecureString() {
        // Builds a new char array from the slot texts on each call.
        return new SecureString(getInputCharArray());
    }

    /**
     * Returns currently set input as a primitive char array.
     *
     * @return chars representing the numbers in the PIN
     */
    @NonNull
    public char[] getInputCharArray() {
        // The length is cursorPosition, so a partial PIN gives only the entered characters and an
        // empty view gives an empty array.
        char[] input = new char[cursorPosition];
        for (int i = 0; i < cursorPosition; i++) {
            View pinRootView = getChildAt(i);
            TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
            input[i] = txtPinInput.getText().charAt(0);
        }

        return input;
    }

    private static char toChar(@NonNull CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) {
            throw new IllegalArgumentException("The character must not be null!");
        }

        return charSequence.charAt(0);
    }

    /**
     * Returns currently set input as a String array.
     *
     * Consider using an
     * @link SensitiveUserInputView#getInputCharArray()
     * primitive char array method instead.
     *
     * @return array of chars representing a number in the PIN
     */
    @Deprecated
    @NonNull
    public String[] getInputStringArray() {
        // Each element is the one-character text of an entered slot.
        String[] input = new String[cursorPosition];
        for (int i = 0; i < cursorPosition; i++) {
            View pinRootView = getChildAt(i);
            TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
            input[i] = txtPinInput.getText().toString();
        }

        return input;
    }

    /**
     * Returns currently set input as a String.
     *
     * Consider using an
     * @link SensitiveUserInputView#getInputCharArray()
     * primitive char array method instead.
     *
     * @return the PIN as a String
     */
    @Deprecated
    @NonNull
    public String getInputString() {
        // Joins the texts of the first cursorPosition slots, so the result has one character per
        // entered digit.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cursorPosition; i++) {
            View pinRootView = getChildAt(i);
            TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
            builder.append(txtPinInput.getText());
        }

        return builder.toString();
    }

    public SensitiveUserInputView setPinLength(@IntRange(from = 1, to = Integer.MAX_VALUE) int pinLength) {
        // Only stores the length. apply() creates or rebuilds the slots, and a changed count
        // discards the entered input.
        this.digits = pinLength;
        return this;
    }

    public void showInput() {
        // The mode is stored even when nothing is entered, so later inserts use it.
        pinNumberVisibility = VISIBLE_PIN;
        if (cursorPosition <= 0) {
            return;
        }

        endAnimations();
        // Ending the previous toggle first puts its alphas at their final values before these
        // fades begin.
        if (showHideAnimatorSet != null) showHideAnimatorSet.end();
        ObjectAnimator[] animatorsDot = new ObjectAnimator[cursorPosition];
        final ObjectAnimator[] animatorsText = new ObjectAnimator[cursorPosition];

        for (int i = 0; i < cursorPosition; i++) {
            View pinRootView = getChildAt(i);
            final ImageView imgPinDot = pinRootView.findViewById(R.id.imgPinDot);
            // Dots fade out over 300 ms while the texts fade in over 800 ms. The dots keep their
            // visibility and rely on alpha 0 alone.
            animatorsDot[i] = ObjectAnimator.ofFloat(imgPinDot, ALPHA, 1, 0).setDuration(300);

            final TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
            animatorsText[i] = ObjectAnimator.ofFloat(txtPinInput, ALPHA, 0, 1).setDuration(800);
            animatorsText[i].addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    txtPinInput.setVisibility(VISIBLE);
                }
            });

        }

        showHideAnimatorSet = new AnimatorSet();
        showHideAnimatorSet.playTogether(animatorsDot);
        // Both playTogether calls add to the same set, so every dot and text fade starts at the
        // same moment.
        showHideAnimatorSet.playTogether(animatorsText);
        // The blink is restarted on the cursor slot only if one remains; setUpCursor's
        // endAnimations leaves showHideAnimatorSet running.
        if (cursorPosition < digits) setUpCursor();
        showHideAnimatorSet.start();
    }

    public void hideInput() {
        pinNumberVisibility = HIDDEN_PIN;
        if (cursorPosition <= 0) {
            return;
        }

        endAnimations();
        if (showHideAnimatorSet != null) showHideAnimatorSet.end();
        ObjectAnimator[] animatorsDot = new ObjectAnimator[cursorPosition];
        final ObjectAnimator[] animatorsText = new ObjectAnimator[cursorPosition];

        for (int i = 0; i < cursorPosition; i++) {
            View pinRootView = getChildAt(i);
            final ImageView imgPinDot = pinRootView.findViewById(R.id.imgPinDot);
            // Mirrors showInput: dots fade in over 500 ms and are made VISIBLE when their fade
            // starts, while the texts fade out over 300 ms.
            animatorsDot[i] = ObjectAnimator.ofFloat(imgPinDot, ALPHA, 0, 1).setDuration(500);
            animatorsDot[i].addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    imgPinDot.setVisibility(VISIBLE);
                }
            });

            final TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
            animatorsText[i] = ObjectAnimator.ofFloat(txtPinInput, ALPHA, 1, 0).setDuration(300);
        }

        showHideAnimatorSet = new AnimatorSet();
        showHideAnimatorSet.playTogether(animatorsDot);
        showHideAnimatorSet.playTogether(animatorsText);
        if (cursorPosition < digits) setUpCursor();
        showHideAnimatorSet.start();
    }

    public void setupInput(@NonNull final char[] input, int pinNumberVisibility) {
        int inputLength = input.length;
        // An input of exactly digits characters fills every slot and starts no cursor blink.
        if (inputLength > digits) {
            throw new IllegalArgumentException("Input length is out of bounds! Maximum is " + digits);
        }
        // Any int is accepted. Only VISIBLE_PIN reveals the text below; every other value shows
        // dots.
        this.pinNumberVisibility = pinNumberVisibility;

        endAnimations();

        final boolean defaultPinFocusColor = pinFocusColor == 0;

        for (int i = 0; i < inputLength; i++) {
            View pinRootView = getChildAt(i);
            final TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
            final ImageView imgPinDot = pinRootView.findViewById(R.id.imgPinDot);
            ImageView imgPinInput = pinRootView.findViewById(R.id.imgPinInput);

            setText(input[i], txtPinInput);

            // cursorPosition is set on the last character, so the blink goes to the slot just
            // after the input, and only if such a slot remains.
            if (i == inputLength - 1) {
                cursorPosition = inputLength;
                if (cursorPosition < digits) setUpCursor();
            }
            if (!defaultPinFocusColor)
                setupVectorDrawableColor(getContext(), imgPinInput, pinFocusColor);
            imgPinInput.setAlpha(1f);

            if (pinNumberVisibility == VISIBLE_PIN) {
                txtPinInput.setVisibility(VISIBLE);
            } else {
                imgPinDot.setVisibility(VISIBLE);
            }
        }

        // Empty input clears whatever was entered and puts the blinking cursor on slot 0.
        if (inputLength == 0) {
            resetInput();
            setUpCursor();
        }
    }

    public void resetInput() {
        // With nothing entered there is nothing to fade, and the cursor is already on slot 0.
        if (cursorPosition <= 0) return;

        endAnimations();
        final boolean defaultPinFocusColor = pinFocusColor == 0;
        final boolean defaultRemainingDigitsColor = remainingDigitsColor == 0;
        final Context context = getContext();
        ObjectAnimator[] animators = new ObjectAnimator[cursorPosition];
        // Line fades cover the entered slots plus the cursor slot when there is one. With digits 4
        // and cursorPosition 2 the loop visits slots 0 to 2, giving 3 line fades and 2 content
        // fades. With cursorPosition 4 it stops at i == digits, giving 4 of each.
        int lineLength = cursorPosition + (cursorPosition < digits ? 1 : 0);
        ObjectAnimator[] animatorsLineAlpha = new ObjectAnimator[lineLength];
        for (int i = 0; i <= cursorPosition && i != digits; i++) {
            View pinRootView = getChildAt(i);
            final TextView txtPinInput = pinRootView.findViewById(R.id.txtPinInput);
            final ImageView imgPinDot = pinRootView.findViewById(R.id.imgPinDot);
            ImageView imgPinInput = pinRootView.findViewById(R.id.imgPinInput);

            if (i < cursorPosition) {
                if (pinNumberVisibility == VISIBLE_PIN) {
                    // Only the element that is showing in the current mode is faded out.
                    animators[i] = ObjectAnimator.ofFloat(txtPinInput, ALPHA, 1, 0).setDuration(300);
                } else {
                    animators[i] = ObjectAnimator.ofFloat(imgPinDot, ALPHA, 1, 0).setDuration(300);
                }
                animators[i].addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // When the fade ends, the slot's text is replaced by the empty marker and
                        // both text and dot are hidden.
                        setText(' ', txtPinInput);
                        txtPinInput.setVisibility(INVISIBLE);
                        imgPinDot.setVisibility(INVISIBLE);
                    }
                });

            }

            // Slot 0 becomes the new cursor slot, so it takes the focus colour while the other
            // slots take the remaining colour.
            if (!defaultRemainingDigitsColor && i != 0) {
                setupVectorDrawableColor(context, imgPinInput, remainingDigitsColor);
            } else if (!defaultPinFocusColor) {
                setupVectorDrawableColor(context, imgPinInput, pinFocusColor);
            }

            // A single-value ofFloat animates from the line's current alpha to
            // remainingDigitsAlpha over 300 ms.
            animatorsLineAlpha[i] = ObjectAnimator.ofFloat(imgPinInput, ALPHA, remainingDigitsAlpha).setDuration(300);
        }
        cursorPosition = 0;
        // setUpCursor ends the current sets before this new reset set is stored, then starts the
        // blink on slot 0.
        setUpCursor();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.playTogether(animatorsLineAlpha);
        animatorSet.start();
        // Stored so that endAnimations can end it. It has no reset listener, so ending it runs
        // neither resetAlpha nor the callback.
        resetAnimatorSet = animatorSet;
    }

    public void setupInput(@NonNull final char[] input) {
        // Restores the characters masked with dots.
        setupInput(input, HIDDEN_PIN);
    }

    public void apply() {
        // Needed after setPinLength or the colour setters: it rebuilds the slots if their count
        // changed, tints them again and restarts the blink when a cursor slot remains.
        setupPinDigitsView(getContext());
        setupTextAndFocusColor();
        if (cursorPosition < digits) setUpCursor();
    }

    /**
     * Returns the callback notified when the PIN was entered in the {@link SensitiveUserInputView}.
     *
     * @return listener for a PIN entered event
     */
    public OnPinEnteredListener getPinEnteredListener() {
        return pinEnteredListener;
    }

    public SensitiveUserInputView setPinEnteredListener(OnPinEnteredListener pinEnteredListener) {
        // The listener receives the entered PIN from an animation end listener, once the last
        // digit's entry animation has finished.
        this.pinEnteredListener = pinEnteredListener;
        return this;
    }

    public int getPinNumberVisibility() {
        // Returns the mode last set by showInput, hideInput or setupInput.
        return pinNumberVisibility;
    }

    public SensitiveUserInputView setPinFocusColor(@ColorInt int pinFocusColor) {
        // Takes effect at the next apply(), or when insertNumber, deleteLastNumber, resetInput or
        // setupInput tints a slot again. Setting 0 stops later tinting with this colour but does
        // not undo a tint already applied.
        this.pinFocusColor = pinFocusColor;
        return this;
    }

    public SensitiveUserInputView setPinDotColor(@ColorInt int pinDotColor) {
        this.pinDotColor = pinDotColor;
        return this;
    }

    public SensitiveUserInputView setPinTextColor(@ColorInt int pinTextColor) {
        this.pinTextColor = pinTextColor;
        return this;
    }

    public SensitiveUserInputView setRemainingDigitsColor(@ColorInt int remainingDigitsColor) {
        this.remainingDigitsColor = remainingDigitsColor;
        return this;
    }

    public SensitiveUserInputView setRemainingDigitsAlpha(@FloatRange(from = 0f, to = 1f) float remainingDigitsAlpha) {
        // Used when slots after the cursor are dimmed, from the next apply() or animation onward.
        this.remainingDigitsAlpha = remainingDigitsAlpha;
        return this;
    }

    @Override
    @Nullable
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.pinNumberVisibility = pinNumberVisibility;
        // Only the entered characters are saved, together with the display mode.
        savedState.pin = getInputCharArray();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast needs the state to be a SavedState produced by onSaveInstanceState.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restoring goes through setupInput, so the slots must already exist and be at least as
        // many as the saved characters, or it throws.
        setupInput(savedState.pin, savedState.pinNumberVisibility);
    }

    private static class SavedState extends BaseSavedState {
        private int pinNumberVisibility;
        private char[] pin;

        private SavedState(Parcel source) {
            super(source);
            // Reads the fields in the same order that writeToParcel writes them; the two must stay
            // in step.
            pinNumberVisibility = source.readInt();
            pin = source.createCharArray();
        }

        private SavedState(Parcelable superState) {
            super(superState);

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(pinNumberVisibility);
            out.writeCharArray(pin);
        }

        /**
         * Used by the Parcelable machinery to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
