/*
 * Shows images with rounded corners and an optional border, either as a solid color square or
 * loaded through Picasso from a URL chosen by screen density or from a content Uri. Every loading
 * method builds a RoundedTransformBuilder transformation from its border and radius arguments and
 * applies it to the loaded image. When a URL is loaded, the placeholder resource is first decoded
 * and run through the same transformation, so the placeholder and error images have the same shape
 * as the final image. When ImageSize yields no URL, the placeholder resource itself is loaded and
 * transformed instead.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.Target;

import androidx.core.content.ContextCompat;

import ui.RoundedTransformBuilder;

import java.util.ArrayList;

public class RoundedImageView extends SquareDensityImageView {
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The color argument is drawn as a color value, while borderColor is looked up as a color
     * resource id through ContextCompat. A 100 by 100 bitmap is filled with the color and run
     * through the transformation. The result is then set directly, with no Picasso request.
     */
    public void setSolidColorImage(int color, int borderColor, int borderWidth, int radius) {
        Transformation transformation = new RoundedTransformBuilder()
                .borderColor(ContextCompat.getColor(getContext(), borderColor))
                .borderWidth(borderWidth)
                .cornerRadius(radius)
                .oval(false)
                .build();
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        bitmap = transformation.transform(bitmap);
        this.setImageBitmap(bitmap);
    }

    public void loadDensityImage(ArrayList<ImageSize> imageSizes,
                                 int placeholderRes,
                                 int screenDensity) {
        // Defaults are a transparent border color resource, a border width of zero and a corner
        // radius of 1000.
        loadDensityImageWithOptions(imageSizes, placeholderRes,
                R.color.transparent,
                0, 1000,
                screenDensity);
    }

    public void loadDensityImageWithOptions(ArrayList<ImageSize> imageSizes,
                                            int placeholderRes,
                                            int borderColor,
                                            int borderWidth,
                                            int radius,
                                            int screenDensity) {
        Picasso picasso = Picasso.get();
        Transformation transformation = new RoundedTransformBuilder()
                .borderColor(ContextCompat.getColor(getContext(), borderColor))
                .borderWidth(borderWidth)
                .cornerRadius(radius)
                .oval(false)
                .build();
        // imageUrl is null for a null or empty list, and also whenever getDensityUrl itself
        // returns null. Both cases fall back to loading the placeholder resource.
        String imageUrl = (imageSizes != null && !imageSizes.isEmpty()) ?
                ImageSize.getDensityUrl(imageSizes, screenDensity) : null;
        if (imageUrl == null) {
            // fit() waits until this view is measured and resizes the image to its bounds.
            // centerCrop fills those bounds before the transformation rounds the result.
            picasso.load(placeholderRes)
                    .fit()
                    .centerCrop()
                    .transform(transformation)
                    .into(this);
        } else { //Try to load the full image
            // Picasso applies transformations only to the loaded image, not to placeholder or
            // error drawables. The placeholder bitmap is therefore transformed here by hand to
            // match the final shape.
            Resources res = getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, placeholderRes);
            BitmapDrawable placeholderDrawable = new BitmapDrawable(res,
                    transformation.transform(bitmap));
            picasso.load(imageUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(placeholderDrawable)
                    .error(placeholderDrawable)
                    .transform(transformation)
                    .into(this);
        }
    }

    /**
     * Chooses the URL and handles the placeholder the same way as loadDensityImageWithOptions, but
     * delivers the result to a Picasso Target instead of this view. fit() and centerCrop() are
     * left out because Picasso's fit() needs an ImageView target, so the callback gets the
     * transformed image at its decoded size.
     */
    public void loadRoundedImageWithCallback(Target callback,
                                             ArrayList<ImageSize> imageSizes,
                                             int placeholderRes,
                                             int borderColor,
                                             int borderWidth,
                                             int radius,
                                             int screenDensity) {
        Picasso picasso = Picasso.get();
        Transformation transformation = new RoundedTransformBuilder()
                .borderColor(ContextCompat.getColor(getContext(), borderColor))
                .borderWidth(borderWidth)
                .cornerRadius(radius)
                .oval(false)
                .build();
        String imageUrl = (imageSizes != null && !imageSizes.isEmpty()) ?
                ImageSize.getDensityUrl(imageSizes, screenDensity) : null;
        if (imageUrl == null) {
            picasso.load(placeholderRes)
                    .transform(transformation)
                    .into(callback);
        } else { //Try to load the full image
            Resources res = getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, placeholderRes);
            BitmapDrawable placeholderDrawable = new BitmapDrawable(res,
                    transformation.transform(bitmap));
            picasso.load(imageUrl)
                    .placeholder(placeholderDrawable)
                    .error(placeholderDrawable)
                    .transform(transformation)
                    .into(callback);
        }
    }

    /**
     * Loads the Uri with a fixed 5.0 corner radius and no border, using toggle_coworker as the
     * placeholder. No error drawable is set, so after a failed load the placeholder stays shown.
     */
    public void setRoundedImageUri(Uri imageUri) {
        Picasso picasso = Picasso.get();
        Transformation transformation = new RoundedTransformBuilder()
                .cornerRadius(5.0f)
                .oval(false)
                .build();
        picasso.load(imageUri)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.toggle_coworker)
                .transform(transformation)
                .into(this);
    }
}
