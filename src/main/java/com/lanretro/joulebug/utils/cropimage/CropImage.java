/*
 * Decodes the image from the "image-path" extra at reduced size, turns it upright, cuts the
 * centred crop and shows it, so the user only keeps or discards it. saveUri and croppedBitmap are
 * set in onCreate and read later by saveCrop, which the save button runs through
 * ImageUtils.runWithProgress. Discard finishes with the default cancelled result, while saveCrop
 * sets a result and then posts finish to the handler.
 */
package com.lanretro.joulebug.utils.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.lanretro.joulebug.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.main.AppState;

/**
 * Crop screen started by CropImageHelper (request 13). It shows the centre of the image at a fixed
 * aspect (1:1, or 16:10 with "isRect"), upright after "rotation-degrees" and at most "max_size"
 * pixels on its long side. Save writes that crop as a JPEG to the intent's data Uri and returns
 * RESULT_OK with that Uri as the result's data.
 */
public class CropImage extends LifecycleHost
{
    /**
     * Created along with the activity, so it posts to that thread; saveCrop uses it to call finish
     * there.
     */
    private final Handler handler = new Handler();

    private Uri saveUri;

    private Bitmap croppedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);

        Intent intent = getIntent();
        saveUri = intent.getData();
        Uri imageUri = intent.getParcelableExtra("image-path");
        Bitmap bitmap = imageUri != null ? loadBitmap(imageUri) : null;
        // A missing source Uri, an undecodable image or a missing destination ends the screen as
        // cancelled, before any cropping.
        if (bitmap == null || saveUri == null)
        {
            AppState.logDebugMessage("CropImage", "Nothing to crop, or nowhere to save it.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        RotatedBitmap rotatedBitmap = new RotatedBitmap(bitmap);
        rotatedBitmap.setRotation(intent.getIntExtra("rotation-degrees", 0));
        // maxSize defaults to Integer.MAX_VALUE, which makes cropCentre's scale 1, so the crop is
        // never enlarged.
        croppedBitmap = cropCentre(rotatedBitmap, intent.getBooleanExtra("isRect", false),
                intent.getIntExtra("max_size", Integer.MAX_VALUE));

        ((ImageView) findViewById(R.id.crop_image_view)).setImageBitmap(croppedBitmap);
        findViewById(R.id.crop_discard).setOnClickListener(v -> finish());
        findViewById(R.id.crop_save).setOnClickListener(v -> ImageUtils.runWithProgress(this, null,
                AppState.getString(R.string.crop_saving_image, this), this::saveCrop, handler));
    }

    /**
     * Decodes the image at a power-of-two sample size that keeps its long side under 3072 pixels.
     */
    private Bitmap loadBitmap(Uri imageUri)
    {
        InputStream input = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds pass only fills outWidth and outHeight and consumes its stream, so a
            // second stream is opened for the real decode.
            input = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, options);
            ImageUtils.closeQuietly(input);

            int longSide = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            // Example: a 4000 px long side gives 4000/2 = 2000 ≥ 1536, so the sample size becomes
            // 2; then 4000/4 = 1000 stops the loop, decoding at 2000 px.
            while (longSide / (options.inSampleSize * 2) >= 1536)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            input = getContentResolver().openInputStream(imageUri);
            return BitmapFactory.decodeStream(input, null, options);
        }
        catch (IOException | SecurityException e)
        {
            AppState.recordException(e);
            return null;
        }
        finally
        {
            ImageUtils.closeQuietly(input);
        }
    }

    /**
     * The largest centred region of the upright image with the aspect, scaled down to maxSize.
     */
    private static Bitmap cropCentre(RotatedBitmap rotatedBitmap, boolean isRect, int maxSize)
    {
        Bitmap upright = ImageUtils.rotateBitmap(rotatedBitmap.getBitmap(), rotatedBitmap.getRotation());
        int aspectX = isRect ? 16 : 1;
        int aspectY = isRect ? 10 : 1;
        // Width is capped by height times the aspect, and height follows from width. Example:
        // 4000×3000 with isRect gives min(4000, 4800) = 4000 wide and 2500 high; maxSize 1000
        // makes scale 0.25, so the result is 1000×625.
        int cropWidth = Math.min(upright.getWidth(), upright.getHeight() * aspectX / aspectY);
        int cropHeight = cropWidth * aspectY / aspectX;
        float scale = Math.min(1f, (float) maxSize / Math.max(cropWidth, cropHeight));
        // Rounding a tiny crop can give 0, so each side stays at least 1 pixel.
        int targetWidth = Math.max(1, Math.round(cropWidth * scale));
        int targetHeight = Math.max(1, Math.round(cropHeight * scale));
        return ImageUtils.scaleAndCropBitmap(new Matrix(), upright, targetWidth, targetHeight, true);
    }

    private void saveCrop()
    {
        OutputStream output = null;
        try
        {
            output = getContentResolver().openOutputStream(saveUri);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            // The result is set before finish runs, so the caller receives the saved Uri; a failed
            // write sets cancelled instead, and finish is posted either way.
            setResult(RESULT_OK, new Intent().setData(saveUri));
        }
        catch (IOException | SecurityException e)
        {
            AppState.recordException(e);
            setResult(RESULT_CANCELED);
        }
        finally
        {
            ImageUtils.closeQuietly(output);
        }
        handler.post(this::finish);
    }
}
