/*
 * Draws a square progress arc: a pie or ring slice that starts at the top and sweeps clockwise in
 * proportion to progress out of max. init reads the color, stroke width, max and progress from XML
 * attributes and builds the single Paint that onDraw uses. onMeasure makes the view square and
 * recomputes the arc bounds, and the setters update the Paint and then redraw, and also request
 * layout when the change can affect drawing bounds. The view can only be built from a layout,
 * since the sole constructor takes an AttributeSet.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.main.StyleableAttributes;

public class CircularProgressBar extends View {
    private Paint paint;
    private RectF arcBounds;

    private float progress = 0;
    private int max = 100;
    /**
     * Canvas angles start at the 3 o'clock position and grow clockwise, so -90 starts the arc at
     * 12 o'clock.
     */
    private int startAngle = -90;
    private int color = Color.DKGRAY;
    private float strokeWidth = 4;
    private Paint.Style paintStyle = Paint.Style.STROKE;

    private void init(Context context, AttributeSet attrs) {
        arcBounds = new RectF();

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleableAttributes.circularProgressBar, 0, 0);

        // Recycling in finally releases the TypedArray even if a read throws; a missing attribute
        // keeps the field default, or 100 and 0 for max and progress.
        try {
            color = a.getInt(3, color);
            strokeWidth = a.getDimension(4, this.strokeWidth);
            max = a.getInt(0, 100);
            progress = a.getFloat(2, 0.0f);
        } finally {
            a.recycle();
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Half the width minus half the stroke: a 100 px wide view with a 4 px stroke gives 48, the
     * radius of the stroke's centre line.
     */
    public double getRadius() {
        return getWidth()/2d - strokeWidth/2;
    }

    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }

    public Paint.Style getPaintStyle() {
        return paintStyle;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: progress 25 with max 100 sweeps 90 degrees, from 12 o'clock to 3 o'clock;
        // progress above max gives a sweep over 360.
        float angle = 360f * progress / max;
        canvas.drawArc(arcBounds, startAngle, angle, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two default sizes for both sides, so the view is always square.
        int finalValue = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        setMeasuredDimension(finalValue, finalValue);

        // Insets the bounds by half the stroke so the whole stroke stays inside the view: 100 px
        // with a 4 px stroke gives bounds from 2 to 98.
        arcBounds.set(0 + strokeWidth/2, 0 + strokeWidth/2, finalValue - strokeWidth/2,
                finalValue - strokeWidth/2);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);

        invalidate();
        requestLayout();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setPaintStyle(Paint.Style paintStyle) {
        this.paintStyle = paintStyle;
        paint.setStyle(paintStyle);

        invalidate();
        requestLayout();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);

        invalidate();
        requestLayout();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
}
