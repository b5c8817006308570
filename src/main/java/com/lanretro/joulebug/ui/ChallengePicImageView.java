/*
 * Loads challenge pictures through Picasso and clips each one to a shape with small rounded top
 * corners and a half-circle bottom, outlined by a white border. Both load paths pick a URL from a
 * list of sizes, fall back to a drawable resource when none is found, and hand Picasso a
 * Transformation built by ViewTransformProvider. That transformation creates a
 * RoundedBorderTransform from the view's size at the moment it runs, so the shape follows the
 * view's current width and height. The two ratio fields are read by buildRoundedPath and are
 * shared by every transform the view creates.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.ChallengeTemplateImage;
import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import app.main.AppUtils;

public class ChallengePicImageView extends SquareDensityImageView {
    /**
     * Corner radii as fractions of the inset width: the top corners use the small ratio and the
     * bottom corners the large one, so 0.50 makes each bottom arc span half the width.
     */
    private float horizontalRadiusRatio = 0.05f;
    private float verticalRadiusRatio = 0.50f;

    /**
     * Passes a transparent default color and a minimum size of 0 to loadImageFromSizes.
     */
    public void loadImage(ArrayList<ImageSize> images, int defaultImage, int desiredSize) {
        loadImageFromSizes(images, defaultImage, R.color.transparent, 0, desiredSize);
    }

    public void loadImageFromSizes(ArrayList<ImageSize> sizes, int defaultImage, int defaultColor,
                                   int minSize, int desiredSize) {
        Picasso picasso = Picasso.get();
        Transformation roundedTransformation = new ViewTransformProvider(this).createTransformation();
        String url = null;

        // A null or empty list leaves url null, which sends the load to the drawable fallback
        // below.
        if (sizes != null && !sizes.isEmpty()) {
            url = ImageSize.getDensityUrl(sizes, desiredSize);
        }

        // With no URL, the fallback drawable is loaded directly and still goes through the
        // rounding transform, so it matches the shape of a real image.
        if (url == null) {
            picasso.load(defaultImage)
                    .fit()
                    .centerCrop()
                    .transform(roundedTransformation)
                    .into(this);
        } else {
            Resources res = getResources();
            Bitmap defaultBitmap = BitmapFactory.decodeResource(res, defaultImage);
            // Once the view has a size, the placeholder is rounded by hand here, so that while the
            // image loads or after it fails, the view shows the same shape as the loaded image.
            BitmapDrawable d = new BitmapDrawable(res, getWidth() > 0 && getHeight() > 0
                    ? roundedTransformation.transform(defaultBitmap) : defaultBitmap);

            // fit() resizes the image to the view's measured size before the transform runs, so
            // the rounded path, built from the view size, lines up with the bitmap.
            picasso.load(url)
                    .fit()
                    .centerCrop()
                    .placeholder(d)
                    .error(d)
                    .transform(roundedTransformation)
                    .into(this);
        }
    }

    public void loadTemplateImage(ArrayList<ChallengeTemplateImage> images, int defaultImage, int desiredSize) {
        loadImageFromTemplateSizes(images, defaultImage, R.color.transparent, 0, desiredSize);
    }

    /**
     * Follows the same steps as loadImageFromSizes, except that the URL is chosen by
     * ChallengeTemplateImage.getDensityUrl from template image entries.
     */
    public void loadImageFromTemplateSizes(ArrayList<ChallengeTemplateImage> sizes, int defaultImage, int defaultColor,
                                   int minSize, int desiredSize) {
        Picasso picasso = Picasso.get();
        Transformation roundedTransformation = new ViewTransformProvider(this).createTransformation();
        String url = null;

        if (sizes != null && !sizes.isEmpty()) {
            url = ChallengeTemplateImage.getDensityUrl(sizes, desiredSize);
        }

        if (url == null) {
            picasso.load(defaultImage)
                    .fit()
                    .centerCrop()
                    .transform(roundedTransformation)
                    .into(this);
        } else {
            Resources res = getResources();
            Bitmap defaultBitmap = BitmapFactory.decodeResource(res, defaultImage);
            // The placeholder is rounded only once the view has a non-zero width and height,
            // because the paths are built from those values.
            BitmapDrawable d = new BitmapDrawable(res, getWidth() > 0 && getHeight() > 0
                    ? roundedTransformation.transform(defaultBitmap) : defaultBitmap);

            picasso.load(url)
                    .fit()
                    .centerCrop()
                    .placeholder(d)
                    .error(d)
                    .transform(roundedTransformation)
                    .into(this);
        }
    }

    /**
     * Holds two paths built from the view's size when constructed: the fill path is inset by the
     * whole border width, and the stroke path by half of it. A stroke of borderWidth centred on
     * the stroke path therefore spans from the view edge inward to the edge of the fill path.
     */
    public class RoundedBorderTransform {
        private Path fillPath;
        private Path strokePath;

        private int borderColor = Color.WHITE;
        private float borderWidth = AppUtils.dpToPx(1);

        public RoundedBorderTransform(View view) {
            fillPath = buildRoundedPath(view, borderWidth);
            strokePath = buildRoundedPath(view, borderWidth / 2);
        }

        /**
         * Traces the outline clockwise from the top edge. For a 100x100 view with offset 0,
         * horizontalRadius is 5 and verticalRadius is 50: the top corners are arcs of radius 5,
         * and the two bottom arcs each use the box (0,0)-(100,100), so they meet at (50,100) and
         * form a half circle. The vertical radius is taken from the width, not the height.
         */
        public Path buildRoundedPath(View forView, float offset) {
            float horizontalRadius = (forView.getWidth() - offset * 2) * horizontalRadiusRatio;
            float verticalRadius = (forView.getWidth() - offset * 2) * verticalRadiusRatio;

            float right = forView.getWidth() - offset;
            float bottom = forView.getHeight() - offset;

            Path path = new Path();
            path.moveTo(offset + horizontalRadius, offset);
            path.lineTo(right - horizontalRadius, offset);
            path.arcTo(new RectF(right - horizontalRadius * 2, offset,
                    right, horizontalRadius * 2 + offset), 270, 90);

            path.lineTo(right, bottom - verticalRadius);
            path.arcTo(new RectF(right - verticalRadius * 2, bottom - verticalRadius * 2,
                    right, bottom), 0, 90);

            path.lineTo(offset + verticalRadius, bottom);
            path.arcTo(new RectF(offset, bottom - verticalRadius * 2,
                    offset + verticalRadius * 2, bottom), 90, 90);

            path.lineTo(offset, horizontalRadius + offset);
            path.arcTo(new RectF(offset, offset,
                    horizontalRadius * 2 + offset, horizontalRadius * 2 + offset), 180, 90);

            path.close();
            return path;
        }

        /**
         * The output is larger than the input by twice the border width on each axis, using the
         * border width truncated to an int.
         */
        public Bitmap apply(Bitmap bitmap) {
            Bitmap roundedBitmap = Bitmap.createBitmap(
                    bitmap.getWidth() + (int) borderWidth * 2,
                    bitmap.getHeight() + (int) borderWidth * 2,
                    bitmap.getConfig());

            Canvas canvas = new Canvas(roundedBitmap);

            // Prepare the fill paint
            Paint fillPaint = new Paint();
            fillPaint.setAntiAlias(true);

            // Draw the path
            canvas.drawPath(fillPath, fillPaint);
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, fillPaint);

            // Prepare the stroke paint
            Paint strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setPathEffect(null);
            strokePaint.setColor(borderColor);
            strokePaint.setStrokeWidth(borderWidth);

            // Stroke the path
            canvas.drawPath(strokePath, strokePaint);
            return roundedBitmap;
        }
    }

    /**
     * Wraps the view so each transform call builds a new RoundedBorderTransform from the view's
     * size at that moment, not at the moment the Transformation is created.
     */
    class ViewTransformProvider {
        private View view;

        public ViewTransformProvider(View view) {
            this.view = view;
        }

        public Transformation createTransformation() {
            return new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    Bitmap result = new RoundedBorderTransform(view).apply(source);
                    // Picasso expects a Transformation to recycle its source when it returns a
                    // different bitmap; apply always creates a new one, so the source is recycled
                    // here.
                    if (!source.equals(result)) source.recycle();
                    return result;
                }

                @Override
                public String key() {
                    return "ChallengePicImageView";
                }
            };
        }
    }

    public ChallengePicImageView(Context context) {
        super(context);
    }

    public ChallengePicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChallengePicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
