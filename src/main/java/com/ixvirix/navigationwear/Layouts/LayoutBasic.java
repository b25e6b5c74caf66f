package com.ixvirix.navigationwear.Layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixvirix.navigationwear.R;

/**
 * Preview of the basic watch layout; its frame shows whether it is the selected one.
 */
public class LayoutBasic extends FrameLayout {
    public LayoutBasic(Context context, AttributeSet attrs) {
        this(context, attrs, R.drawable.layout_preview);
    }

    LayoutBasic(Context context, AttributeSet attrs, int background) {
        super(context, attrs);
        setBackgroundResource(background);
    }
}
