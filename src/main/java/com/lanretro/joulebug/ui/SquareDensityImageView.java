/*
 * Keeps an image view square by forcing its height to equal its measured width. Also provides a
 * Picasso load that sends an image chosen by screen density to a Target callback.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class SquareDensityImageView extends DensityImageView {

    public SquareDensityImageView(Context context) {
        super(context);
    }


    public SquareDensityImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareDensityImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The URL comes from ImageSize.getDensityUrl unless the list is null or empty. With no URL,
     * the placeholder resource is loaded straight into the callback. No transformation is applied,
     * so the decoded placeholder bitmap is used as is for both the placeholder and the error
     * image.
     */
    public void loadDensityImageWithCallback(Target callback,
                                             ArrayList<ImageSize> imageSizes,
                                             int placeholderRes,
                                             int screenDensity) {
        Picasso picasso = Picasso.get();
        String imageUrl = (imageSizes != null && !imageSizes.isEmpty()) ?
                ImageSize.getDensityUrl(imageSizes, screenDensity) : null;
        if (imageUrl == null) {
            picasso.load(placeholderRes)
                    .into(callback);
        } else { //Try to load the full image
            Resources res = getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, placeholderRes);
            BitmapDrawable placeholderDrawable = new BitmapDrawable(res, bitmap);
            picasso.load(imageUrl).placeholder(placeholderDrawable).error(placeholderDrawable)
                    .into(callback);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent pass runs first so that getMeasuredWidth reflects the width spec; the height
        // it chose is then replaced. For example, a 320x180 measurement becomes 320x320. The
        // height spec is ignored, so a parent that limits height cannot shrink this view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
