/*
 * Robolectric tests that drive SensitiveUserInputView only through its public calls. The view is
 * built either the way inflation builds it, with an attribute set followed by onFinishInflate, or
 * in code with setters followed by apply. Digits go in through insertNumber, and the main looper
 * is then advanced in 16 ms steps so that fades and blinks finish before the cells are checked. A
 * cell counts as showing its digit or its dot only when that view is visible at full alpha.
 */
package com.zallador.sensitiveuserinputview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensitiveUserInputViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** As a layout declares it: the attributes constructor, then what inflation calls once done. */
    private SensitiveUserInputView inflated() {
        // The values are strings, parsed as a layout's would be: four cells, and "#ff0000" for the
        // PIN text, which the tests compare with Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.digits, "4")
                .addAttribute(R.attr.pinTextColor, "#ff0000")
                .addAttribute(R.attr.pinDotColor, "#00ff00")
                .addAttribute(R.attr.remainingDigitsColor, "#0000ff")
                .addAttribute(R.attr.remainingDigitsAlpha, "0.3")
                .build();
        SensitiveUserInputView view = new SensitiveUserInputView(context, attrs);
        // onFinishInflate is protected, so it is called by reflection to run the step a
        // LayoutInflater runs after the constructor.
        ReflectionHelpers.callInstanceMethod(view, "onFinishInflate");
        return view;
    }

    private SensitiveUserInputView built(int digits) {
        // The setters return the view for chaining, and apply turns them into cells, as the six
        // children in builtInCode show.
        SensitiveUserInputView view = new SensitiveUserInputView(context).setPinLength(digits).setPinTextColor(Color.RED);
        view.apply();
        return view;
    }

    private static void type(SensitiveUserInputView view, String digits) {
        for (char digit : digits.toCharArray()) {
            view.insertNumber(digit);
        }
        // Waits 3000 ms after the last digit, so every fade started by the typing has ended before
        // anything is asserted.
        run(3000);
    }

    /** Lets the clock run frame by frame, so that animations move as on a device. */
    private static void run(long millis) {
        // 3000 ms gives 188 steps of 16 ms (time 0 to 2992), so frames fire one by one instead of
        // the clock jumping straight to the end.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static TextView text(SensitiveUserInputView view, int cell) {
        return view.getChildAt(cell).findViewById(R.id.txtPinInput);
    }

    private static boolean shown(View view) {
        // Both checks are needed, because a fading view can be VISIBLE at an alpha below 1.
        return view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f;
    }

    /** Whether the cell shows its digit (true) or its dot (false); fails if it shows both or neither. */
    private static boolean showsDigit(SensitiveUserInputView view, int cell) {
        boolean digit = shown(text(view, cell));
        // The != is an exclusive or: exactly one of the text and the dot may be shown.
        assertTrue(digit != shown(view.getChildAt(cell).findViewById(R.id.imgPinDot)));
        return digit;
    }

    @Test
    public void declaredInLayout_hasItsCellsColoursAndBlinkingCursor() {
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the blink can be seen midway
        SensitiveUserInputView view = inflated();
        run(1000);

        assertEquals(4, view.getChildCount());
        assertEquals(Color.RED, text(view, 3).getCurrentTextColor());
        // After 1000 ms the cursor of the first, still empty cell is partway through its blink, so
        // its alpha is below 1.
        assertTrue(view.getChildAt(0).findViewById(R.id.imgPinInput).getAlpha() < 1f);

        type(view, "12");
        assertEquals("12", view.getInputString());
    }

    @Test
    public void builtInCode_hasItsCellsAndColours() {
        SensitiveUserInputView view = built(6);

        assertEquals(6, view.getChildCount());
        assertEquals(Color.RED, text(view, 5).getCurrentTextColor());
    }

    @Test
    public void typing_fillsTheNextCellsWithDotsOrDigits_andIgnoresDigitsPastTheLength() {
        SensitiveUserInputView view = inflated();
        type(view, "12");
        assertEquals("12", view.getInputString());
        // Digits are hidden by default, so both typed cells show dots.
        assertTrue(!showsDigit(view, 0) && !showsDigit(view, 1));

        view.showInput();
        // Only the 3 fits into the four cells, and the 5 is dropped, giving "1234"; after
        // showInput the new cells show digits.
        type(view, "345");
        assertEquals("1234", view.getInputString());
        assertTrue(showsDigit(view, 2) && showsDigit(view, 3));
    }

    @Test
    public void typing_withNoLength_throws() {
        SensitiveUserInputView view = new SensitiveUserInputView(context);

        assertThrows(IllegalArgumentException.class, () -> view.insertNumber('1'));
        view.setPinLength(4);
        // Setting the length without calling apply still leaves insertNumber throwing.
        assertThrows(IllegalArgumentException.class, () -> view.insertNumber('1'));
    }

    @Test
    public void deleting_emptiesTheLastCell_andDoesNothingWhenEmpty() {
        SensitiveUserInputView view = built(4);
        // Deleting from an empty view must change nothing, as the later "1" and "19" confirm.
        view.deleteLastNumber();
        type(view, "12");

        view.deleteLastNumber();
        run(3000);
        assertEquals("1", view.getInputString());
        // The freed cell's text ends up INVISIBLE once the fade is over.
        assertEquals(View.INVISIBLE, text(view, 1).getVisibility());

        type(view, "9");
        assertEquals("19", view.getInputString());
    }

    @Test
    public void completePin_isHandedToTheListenerOnce_asTheReadmeTakesIt() {
        SensitiveUserInputView view = inflated();
        List<String> pins = new ArrayList<>();
        // A one-element array, because the lambda can only assign into an effectively final local.
        char[][] handed = new char[1][];
        view.setPinEnteredListener(pin -> {
            handed[0] = pin.getChars();
            pins.add(new String(pin.getChars()));
            pin.erase();
            view.resetInput();
        });

        type(view, "123");
        // Three of the four digits do not call the listener.
        assertTrue(pins.isEmpty());
        type(view, "45");

        assertEquals(List.of("1234"), pins);
        // The listener kept the very array it was handed; four '\0' after erase show that the PIN
        // had four chars and that getChars returned them uncopied.
        assertArrayEquals(new char[4], handed[0]);
        assertEquals(0, view.getInputCharArray().length);
    }

    @Test
    public void readingThePin_givesWhatIsTyped() {
        SensitiveUserInputView view = built(4);
        type(view, "42");

        // All four readers give the same two chars.
        assertArrayEquals("42".toCharArray(), view.getInputSecureString().getChars());
        assertArrayEquals("42".toCharArray(), view.getInputCharArray());
        assertArrayEquals(new String[]{"4", "2"}, view.getInputStringArray());
        assertEquals("42", view.getInputString());
    }

    @Test
    public void showAndHide_switchEveryTypedCellBetweenDigitAndDot() {
        SensitiveUserInputView view = built(4);
        type(view, "12");

        view.showInput();
        run(3000);
        assertEquals(SensitiveUserInputView.VISIBLE_PIN, view.getPinNumberVisibility());
        assertTrue(showsDigit(view, 0) && showsDigit(view, 1));

        view.hideInput();
        run(3000);
        assertEquals(SensitiveUserInputView.HIDDEN_PIN, view.getPinNumberVisibility());
        assertTrue(!showsDigit(view, 0) && !showsDigit(view, 1));
    }

    @Test
    public void prefilling_setsThePinInTheGivenVisibility_andRejectsTooLongInput() {
        SensitiveUserInputView view = built(4);
        // The one-argument form leaves the digits hidden, so cell 1 shows a dot.
        view.setupInput("12".toCharArray());
        run(3000);
        assertEquals("12", view.getInputString());
        assertTrue(!showsDigit(view, 1));

        view.setupInput("987".toCharArray(), SensitiveUserInputView.VISIBLE_PIN);
        run(3000);
        // Prefilling replaces the earlier input rather than appending, so the result is "987" and
        // not "12987".
        assertEquals("987", view.getInputString());
        assertTrue(showsDigit(view, 2));

        view.setupInput(new char[0]);
        run(3000);
        assertEquals(0, view.getInputCharArray().length);
        // An empty array clears the input, and cell 2, filled before, hides its text.
        assertEquals(View.INVISIBLE, text(view, 2).getVisibility());

        // Five chars do not fit a length of 4, so setupInput throws.
        assertThrows(IllegalArgumentException.class, () -> view.setupInput("12345".toCharArray()));
    }

    @Test
    public void resetting_emptiesEveryCell_andTypingStartsAgainAtTheFirst() {
        SensitiveUserInputView view = inflated();
        type(view, "123");

        view.resetInput();
        run(3000);
        assertEquals(0, view.getInputCharArray().length);
        assertEquals(View.INVISIBLE, text(view, 2).getVisibility());

        type(view, "7");
        assertEquals("7", view.getInputString());

        view.resetInput();
        type(view, "8"); // before the reset's fade has ended
        // The reset clears the stored input at once, so the digit typed mid-fade becomes the whole
        // PIN and is shown as a dot.
        assertEquals("8", view.getInputString());
        assertTrue(!showsDigit(view, 0));
    }

    @Test
    public void recreating_keepsThePinAndItsVisibility() {
        SensitiveUserInputView view = inflated();
        // saveHierarchyState stores a view's state under its id, so a view without an id would
        // save nothing.
        view.setId(1);
        type(view, "12");
        view.showInput();
        SparseArray<Parcelable> state = new SparseArray<>();
        view.saveHierarchyState(state);

        SensitiveUserInputView recreated = inflated();
        // The same id lets restoreHierarchyState find the saved entry for the new view.
        recreated.setId(1);
        recreated.restoreHierarchyState(state);
        run(3000);

        assertEquals("12", recreated.getInputString());
        assertEquals(SensitiveUserInputView.VISIBLE_PIN, recreated.getPinNumberVisibility());
        // The restored visibility reaches the cells too, so the second typed cell shows its digit.
        assertTrue(showsDigit(recreated, 1));
    }
}
