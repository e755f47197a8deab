package com.zallador.core;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Base of a view made of parts: its children, inflated from layouts, sit in a row.
 */
public abstract class BaseCompoundView extends LinearLayout {

    public BaseCompoundView(Context context, @Nullable AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        // Set here so that cells added later by addView sit side by side, whether the view comes
        // from a layout or from code.
        setOrientation(HORIZONTAL);
    }

    /**
     * Inflates the layout and adds it as the last child of this view.
     */
    protected void addView(Context context, @LayoutRes int layoutRes) {
        // With attachToRoot true the inflated views become children of this view.
        LayoutInflater.from(context).inflate(layoutRes, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after super, so every child declared in the layout already exists. Only inflation
        // from a layout calls this; a view built in code never reaches onLayoutInflated.
        onLayoutInflated();
    }

    /**
     * Called once the view, declared in a layout, has been inflated: its children exist by then.
     */
    protected abstract void onLayoutInflated();
}
