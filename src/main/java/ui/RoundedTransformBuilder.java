package ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Builds a Picasso Transformation that rounds the corners of a bitmap (or clips it to an oval) and
 * optionally strokes a border along the edge. Sizes are in pixels of the bitmap; a radius larger
 * than half the shorter side gives a circle or pill shape.
 */
public class RoundedTransformBuilder {
    private int borderColor = Color.BLACK;
    private float borderWidth;
    private float cornerRadius;
    private boolean oval;

    public RoundedTransformBuilder borderColor(int color) {
        borderColor = color;
        return this;
    }

    public RoundedTransformBuilder borderWidth(float width) {
        borderWidth = width;
        return this;
    }

    public RoundedTransformBuilder cornerRadius(float radius) {
        cornerRadius = radius;
        return this;
    }

    public RoundedTransformBuilder oval(boolean oval) {
        this.oval = oval;
        return this;
    }

    public Transformation build() {
        // Copied into finals, so later builder calls change neither a built transformation nor its
        // key.
        final int color = borderColor;
        final float width = borderWidth;
        final float radius = cornerRadius;
        final boolean isOval = oval;
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
                // Capped at half the shorter side: a 200 x 100 bitmap with radius 80 is drawn with
                // radius 50, a pill.
                float r = Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2f);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Bounds equal the bitmap, so the shader paints each source pixel in place and
                // CLAMP never shows.
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                draw(canvas, bounds, r, isOval, paint);

                if (width > 0) {
                    // The stroke is centred on its path, so the path is inset by half the width
                    // to keep the whole border inside the bitmap.
                    Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
                    border.setStyle(Paint.Style.STROKE);
                    border.setStrokeWidth(width);
                    border.setColor(color);
                    bounds.inset(width / 2f, width / 2f);
                    // The inner radius shrinks with the inset so the border follows the image's
                    // curve. Max keeps it from going below 0: width 10 and r 3 give 0, not -2.
                    draw(canvas, bounds, Math.max(0, r - width / 2f), isOval, border);
                }
                // Picasso expects the source to be recycled when a different bitmap is returned.
                if (output != source) {
                    source.recycle();
                }
                return output;
            }

            @Override
            public String key() {
                // Picasso caches results by this key, so it names every parameter that changes the
                // pixels.
                return "rounded(radius=" + radius + ", border=" + width + ", color=" + color + ", oval=" + isOval + ")";
            }
        };
    }

    private static void draw(Canvas canvas, RectF bounds, float radius, boolean oval, Paint paint) {
        if (oval) {
            canvas.drawOval(bounds, paint);
        } else {
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }
}
