/*
 * Draws a blurred, anti-aliased ring inside the view's bounds, built from two stroked arcs that
 * together close a full oval. Each constructor calls init, which converts the dp sizes to pixels
 * and then builds both paints. On every draw, onDraw rebuilds the arc paths from the current width
 * and height.
 */
package com.ixvirix.navigationwear.Layouts;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ViewGlow extends View {

    /**
     * These colors are read only when initBlurPainting builds the paints, so the paints keep the
     * values these fields hold at construction.
     */
    private int glowingTopColor = Color.GRAY;
    private int glowingBottomColor = Color.GRAY;
    private Paint glowingTopPaint;
    private Paint glowingBottomPaint;
    private float glowStrokeWidthPx;
    private float blurRadiusPx;

    /**
     * Reused across draws; drawBlurRing resets both before adding arcs so earlier arcs do not pile
     * up.
     */
    private final Path topArc = new Path();
    private final Path bottomArc = new Path();

    private static final float GLOWING_MULTIPLIER = 1.0f;
    private static final float BLUR_MULTIPLIER = 1.0f;

    private static final float BODY_STROKE_WIDTH = 2;
    private static final float GLOW_STROKE_WIDTH = 2;
    private static final float BLUR_RADIUS = 2;

    public ViewGlow(Context context) {
        super(context);

        init();
    }

    public ViewGlow(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ViewGlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBlurRing(canvas);

    }

    private void init() {

        // Must run before initBlurPainting, which reads both pixel values for the stroke width and
        // blur mask; for example, at density 2.0, 2dp becomes 4px.
        glowStrokeWidthPx = convertDpToPixel(GLOW_STROKE_WIDTH, getContext());
        blurRadiusPx = convertDpToPixel(BLUR_RADIUS, getContext());

        initBlurPainting();
    }

    private static float convertDpToPixel(float dp, Context context){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    private void initBlurPainting() {

        glowingTopPaint = new Paint();
        glowingTopPaint.setAntiAlias(true);
        glowingTopPaint.setColor(glowingTopColor);
        glowingTopPaint.setMaskFilter(new BlurMaskFilter(blurRadiusPx, BlurMaskFilter.Blur.NORMAL));
        glowingTopPaint.setStrokeWidth(glowStrokeWidthPx);
        glowingTopPaint.setStyle(Paint.Style.STROKE);

        glowingBottomPaint = new Paint();
        glowingBottomPaint.setAntiAlias(true);
        glowingBottomPaint.setColor(glowingBottomColor);
        glowingBottomPaint.setMaskFilter(new BlurMaskFilter(blurRadiusPx, BlurMaskFilter.Blur.NORMAL));
        glowingBottomPaint.setStrokeWidth(glowStrokeWidthPx);
        glowingBottomPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws the blurred ring as a top arc and a bottom arc, inset by 7dp.
     *
     * @param canvas The view's canvas.
     */
    private void drawBlurRing(Canvas canvas) {

        topArc.reset();
        bottomArc.reset();

        // At density 2.0 the inset is 14px, so a 200x200 view gets oval bounds from 14,14 to
        // 186,186, keeping the blurred stroke inside the view.
        float inset = convertDpToPixel(7,getContext());

        // Android angles start at 3 o'clock and run clockwise: this arc sweeps from 12 o'clock
        // through 3 and 6 to 9 o'clock, and the next covers 9 back to 12, closing the ring.
        topArc.addArc(inset, inset, getWidth()-inset, getHeight()-inset, -90, 270);
        bottomArc.addArc(inset, inset, getWidth()-inset, getHeight()-inset, 180, 90);

        canvas.drawPath(topArc, glowingTopPaint);
        canvas.drawPath(bottomArc, glowingBottomPaint);
    }


}
