package com.ixvirix.navigationwear.Layouts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvirix.navigationwear.R;

/**
 * Preview of the round watch layout: a round frame, with ViewGlow as its ring in dialog_layout.
 */
public class LayoutRound extends LayoutBasic {
    public LayoutRound(Context context, AttributeSet attrs) {
        super(context, attrs, R.drawable.layout_preview_round);
    }
}
