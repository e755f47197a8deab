/*
 * Reads one value from a view's styled attributes. Each public method hands resolve a lambda that
 * reads a single index from the TypedArray. Resolve obtains the array for the given AttributeSet
 * and styleable, runs the lambda and recycles the array afterwards. Only the overload with a
 * colour resource falls back to anything but zero.
 */
package com.zallador.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleableRes;
import android.util.AttributeSet;

/**
 * Reads a view's attributes from its layout; an attribute that is not set gives 0.
 */
public final class AttrHelper {

    /**
     * Lets the one obtain-and-recycle step in resolve serve ints, colours and floats alike;
     * primitive results come back boxed as T and are unboxed by the callers.
     */
    private interface Reader<T> {
        T read(@NonNull TypedArray typedArray);
    }

    private AttrHelper() {
    }

    public static int resolveInt(@NonNull Context context, @Nullable AttributeSet attrs, @StyleableRes int[] styleable, @StyleableRes int index) {
        return resolve(context, attrs, styleable, typedArray -> typedArray.getInt(index, 0));
    }

    @ColorInt
    public static int resolveColor(@NonNull Context context, @Nullable AttributeSet attrs, @StyleableRes int[] styleable, @StyleableRes int index) {
        return resolve(context, attrs, styleable, typedArray -> typedArray.getColor(index, 0));
    }

    /**
     * Like {@link #resolveColor(Context, AttributeSet, int[], int)}, with the colour resource used when it is not set.
     */
    @ColorInt
    public static int resolveColor(@NonNull Context context, @Nullable AttributeSet attrs, @StyleableRes int[] styleable, @StyleableRes int index, @ColorRes int defaultColor) {
        // The fallback colour is looked up before getColor runs, so defaultColor must name an
        // existing colour resource even when the attribute is set.
        return resolve(context, attrs, styleable, typedArray -> typedArray.getColor(index, context.getColor(defaultColor)));
    }

    public static float resolveFloat(@NonNull Context context, @Nullable AttributeSet attrs, @StyleableRes int[] styleable, @StyleableRes int index) {
        return resolve(context, attrs, styleable, typedArray -> typedArray.getFloat(index, 0f));
    }

    private static <T> T resolve(@NonNull Context context, @Nullable AttributeSet attrs, @StyleableRes int[] styleable, @NonNull Reader<T> reader) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable);
        try {
            return reader.read(typedArray);
        } finally {
            // Runs in finally, so the array is returned even if the read throws; the value has
            // already been read, since a recycled array must not be used.
            typedArray.recycle();
        }
    }
}
