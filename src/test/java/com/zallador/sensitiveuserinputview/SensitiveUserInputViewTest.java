package com.zallador.sensitiveuserinputview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SensitiveUserInputViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** As a layout declares it: the attributes constructor, then what inflation calls once done. */
    private SensitiveUserInputView inflated() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.digits, "4")
                .addAttribute(R.attr.pinTextColor, "#ff0000")
                .addAttribute(R.attr.pinDotColor, "#00ff00")
                .addAttribute(R.attr.remainingDigitsColor, "#0000ff")
                .addAttribute(R.attr.remainingDigitsAlpha, "0.3")
                .build();
        SensitiveUserInputView view = new SensitiveUserInputView(context, attrs);
        ReflectionHelpers.callInstanceMethod(view, "onFinishInflate");
        return view;
    }

    private static void type(SensitiveUserInputView view, String digits) {
        for (char digit : digits.toCharArray()) {
            view.insertNumber(digit);
        }
        run(3000);
    }

    /** Lets the clock run frame by frame, so that animations move as on a device. */
    private static void run(long millis) {
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static TextView text(SensitiveUserInputView view, int cell) {
        return view.getChildAt(cell).findViewById(R.id.txtPinInput);
    }

    @Test
    public void declaredInLayout_hasItsCellsColoursAndBlinkingCursor() {
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the blink can be seen midway
        SensitiveUserInputView view = inflated();
        run(1000);

        assertEquals(4, view.getChildCount());
        assertEquals(Color.RED, text(view, 3).getCurrentTextColor());
        assertTrue(view.getChildAt(0).findViewById(R.id.imgPinInput).getAlpha() < 1f);

        type(view, "12");
        assertEquals("12", view.getInputString());
    }
}
