package com.zallador.core.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.widget.ImageView;

/**
 * Tints a drawable in one colour and puts it on an ImageView:
 * {@code DrawableHelper.newInstance(context).setColor(color).setDrawable(drawable).tint().applyTo(imageView)}.
 */
public class DrawableHelper {
    /**
     * Stays 0 if setColor is never called, and tint then uses 0.
     */
    @ColorInt
    private int color;
    private Drawable drawable;

    private DrawableHelper() {
    }

    @NonNull
    public static DrawableHelper newInstance(@NonNull Context context) {
        return new DrawableHelper();
    }

    public DrawableHelper setColor(@ColorInt int color) {
        this.color = color;
        return this;
    }

    public DrawableHelper setDrawable(@NonNull Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    /**
     * Tints the drawable; it is mutated first so that other views sharing its state keep their colour.
     */
    public DrawableHelper tint() {
        // mutate may return another drawable, so the field must take its result. setDrawable must
        // come before tint, or drawable is null here.
        drawable = drawable.mutate();
        drawable.setTint(color);
        return this;
    }

    public void applyTo(@NonNull ImageView imageView) {
        // Without tint, the drawable goes on as it was given.
        imageView.setImageDrawable(drawable);
    }
}
