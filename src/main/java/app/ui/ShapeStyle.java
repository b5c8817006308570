/*
 * Serializable description of a highlighted shape: its title, subtitle and description text, ARGB
 * fill color, padding, corner radius, bounds rectangle and scale. setColor, setPadding and
 * setBounds return the instance so calls can be chained after construction, while setSubtitle and
 * setScale return nothing.
 */
package app.ui;

import android.graphics.RectF;

import java.io.Serializable;

import app.main.AppUtils;

public class ShapeStyle implements Serializable {
    private final String title;
    private final String description;
    private String subtitle;
    /**
     * These defaults are raw pixel values; only setPadding converts its argument from dp.
     */
    private int paddingX = 5;
    private int paddingY = 5;
    /**
     * The default fill is black at alpha 204 out of 255, about 80% opaque.
     */
    private int alpha = 204;
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    private float cornerRadius = 0;
    private float top;
    private float left;
    private float right;
    private float bottom;
    private float scaleX = 1;
    private float scaleY = 1;
    private float offset = 0;

    public ShapeStyle(final String title, final String subtitle,
                      final float cornerRadius, final String description) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        // Stored in pixels, converted once here from the dp value passed in.
        this.cornerRadius = AppUtils.dpToPx(cornerRadius);
    }

    /**
     * A new RectF is built on each call, so callers may modify it without affecting this style.
     */
    public RectF getBounds() {
        return new RectF(left, top, right, bottom);
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getBlue() {
        return blue;
    }

    public int getGreen() {
        return green;
    }

    public int getRed() {
        return red;
    }

    public float getOffset() {
        return offset;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public ShapeStyle setColor(final int alpha, final int red, final int green, final int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
        return this;
    }

    public ShapeStyle setPadding(final int padding) {
        // The same dp value is converted for both axes, so padding set here is always symmetric.
        paddingX = (int) AppUtils.dpToPx(padding);
        paddingY = (int) AppUtils.dpToPx(padding);
        return this;
    }

    public ShapeStyle setBounds(final float left, final float top, final float right, final float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        return this;
    }

    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Each axis is clamped to 0..1 independently; for example, setScale(1.5f, -0.2f) stores 1 and
     * 0.
     */
    public void setScale(final float scaleX, final float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        if (scaleX > 1) {
            this.scaleX = 1;
        } else if (scaleX < 0) {
            this.scaleX = 0;
        }
        if (scaleY > 1) {
            this.scaleY = 1;
        } else if (scaleY < 0) {
            this.scaleY = 0;
        }
    }
}
