/*
 * Runs a two-step photo flow for one Activity: startPhotoSelection makes a temporary jpg and opens
 * a chooser that offers picking an existing image or taking a camera photo, using request code 12.
 * The host Activity must pass its results to onActivityResult. A code-12 result launches CropImage
 * with request code 13, passing either the picked image's Uri or the temporary file with its EXIF
 * rotation. A code-13 result with data asks the media scanner to index photoUri and sets
 * photoReady. photoUri and photoReady carry state between these calls, and getPhotoUri returns the
 * Uri only after a finished crop.
 */
package com.lanretro.joulebug.utils.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lanretro.joulebug.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.main.AppState;

public class CropImageHelper
{
    /**
     * Log tag for every message, taken from the Activity's local class name.
     */
    private final String tag;
    
    private final Activity activity;

    /**
     * False from startPhotoSelection until a crop result with data arrives; it gates getPhotoUri.
     */
    private boolean photoReady;
    
    private Uri photoUri;

    public CropImageHelper(Activity activity)
    {
        this.activity 	= activity;
        tag = activity.getLocalClassName();
    }

    private void addPhotoToGallery()
    {
        // Nothing to scan when no temporary file was made or the selection was cancelled.
        if (photoUri == null) return;

        // Tell the media scanner about the new file so it shows up in the gallery.
        AppState.logDebugMessage(tag, "Adding photo to Gallery.");
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaScanIntent.setData(photoUri);
        this.activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * Creates a temporary jpg file for photo storage.
     * Sets photoUri as the Uri to the created file.
     * @return the created file (may be null if it failed to create the file)
     */
    private File createImageFile()
    {
        // Second-resolution timestamp; createTempFile adds its own unique part, so two calls in
        // the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File imageFile = null;

        try
        {
            File photosDirectory = new File(
                    activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "tmp_photos");
            // mkdirs returns false when the directory already exists, so this log appears only
            // when it is first made.
            if (photosDirectory.mkdirs())
                AppState.logDebug("Created pictures directory: " + photosDirectory.getAbsolutePath());
            // Yields a name of the form "JPEG_<timestamp>_<generated>.jpg" inside tmp_photos.
            imageFile = File.createTempFile(imageFileName, ".jpg", photosDirectory);
        }
        catch (IOException ioException)
        {
            // Fall back to the root of the app's external files directory.
            AppState.logDebugMessage(tag, "Failed temporary image file creation in Environment.DIRECTORY_PICTURES: " + imageFileName);
            AppState.recordException(ioException);
        }

        // The second attempt runs only if the first threw; it writes to the root of the app's
        // external files directory instead.
        if (imageFile == null)
        {
            try
            {
                imageFile = File.createTempFile(imageFileName, ".jpg", activity.getExternalFilesDir(null));
            }
            catch (IOException ioException)
            {
                AppState.logDebugMessage(tag, "Failed temporary image file creation in mActivity.getExternalFilesDir(null): " + imageFileName);
                AppState.recordException(ioException);
            }
        }

        // photoUri is set only here; startPhotoSelection clears it first, so it stays null when
        // both attempts fail.
        if (imageFile != null)
            photoUri = Uri.fromFile(imageFile);

        if (photoUri != null)
            AppState.logDebugMessage(tag, "Destination for photo selection: " + photoUri.getPath());
        else
            AppState.logDebugMessage(tag, "Could not create temporary file for photo selection.");

        return imageFile;
    }

    /**
     * Looks at the EXIF information embedded in the photo to determine whether/how the photo needs to
     * be rotated in order to be correctly oriented.
     * @return The degrees to rotate the photo when displaying it (could be 0, if no rotation is required)
     * @throws IOException if the EXIF data cannot be read
     */
    private int getExifRotation() throws IOException
    {
        // Stays 0 for a missing file, an absent or non-numeric tag, or any orientation other than
        // the three rotations, such as normal or mirrored.
        int rotationDegrees = 0;
        if ((photoUri != null)&& !TextUtils.isEmpty(photoUri.getPath()))
        {
            File photoFile = new File(photoUri.getPath());
            if (photoFile.exists())
            {
                // Reached only for an existing file; a read failure throws IOException up through
                // startCrop to onActivityResult.
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // The isDigitsOnly check keeps Integer.valueOf from throwing on a malformed tag.
                if (!TextUtils.isEmpty(orientation) && TextUtils.isDigitsOnly(orientation))
                {
                    int orientationDigits = Integer.valueOf(orientation);
                    switch (orientationDigits)
                    {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            AppState.logDebugMessage(tag, "Photo rotation required: " + 90);
                            rotationDegrees = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            AppState.logDebugMessage(tag, "Photo rotation required: "+ 180);
                            rotationDegrees = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            AppState.logDebugMessage(tag, "Photo rotation required: " + 270);
                            rotationDegrees = 270;
                            break;
                        default: // 0
                            break;
                    }
                }
            }
        }

        return rotationDegrees;
    }

    private void startCrop(Intent data) throws IOException
    {
        AppState.logDebugMessage(tag, "Preparing photo crop Intent. Photo Uri is null? " + (photoUri == null));

        // setData always carries the temporary file's Uri, even when an existing image was picked;
        // the "image-path" extra carries the image to crop.
        Intent cropIntent = new Intent(activity, CropImage.class);
        cropIntent.setData(photoUri);

        // A result Uri means an image was picked through the content chooser; otherwise the camera
        // is taken to have written into the temporary file through EXTRA_OUTPUT.
        if ((data != null)&& (data.getData() != null))
        {
            if (data.hasExtra("isRect"))
                cropIntent.putExtra("isRect", true);

            cropIntent.putExtra("new_photo", false);
            cropIntent.putExtra("image-path", data.getData());
            AppState.logDebugMessage(tag, "Existing photo was chosen, located here: " + data.getData().getPath());
        }
        else
        {
            cropIntent.putExtra("new_photo", true);
            cropIntent.putExtra("image-path", photoUri);
            // EXIF rotation is read only for camera photos; picked images get no
            // "rotation-degrees" extra.
            cropIntent.putExtra("rotation-degrees", getExifRotation());

            if (data != null && data.hasExtra("isRect"))
                cropIntent.putExtra("isRect", true);

            AppState.logDebugMessage(tag, "New photo was taken, located here: " + (photoUri != null ? photoUri.getPath() : "null"));
        }

        // Standard cropping intent extras

        if (data != null)
            cropIntent.putExtra("max_size", data.getIntExtra("max_size", Integer.MAX_VALUE));
        
        // max_size, copied just above, defaults to Integer.MAX_VALUE when the result lacks it and
        // is left out entirely when data is null.
        cropIntent.putExtra("scale", true);

        // Request code 13 routes the crop result back into onActivityResult.
        activity.startActivityForResult(cropIntent, 13);
    }

    public void startPhotoSelection()
    {
        // Reset so a result from an earlier selection cannot leak through getPhotoUri.
        photoUri = null;
        photoReady = false;
        File photoFile = createImageFile();
        // Get both the Intents we'll pass along to the photo selection Intent
        Intent photoSelectionIntent = new Intent();
        photoSelectionIntent.setType("image/*");
        photoSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent photoTakingIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (photoFile != null)
        {
            AppState.logDebugMessage(tag, "Using photo Uri with photo selection intent.");
            // The camera gets a content Uri from a FileProvider whose authority is the package
            // name plus ".provider"; if no declared provider matches that authority and path,
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    photoFile);
            // Without a file, the camera option is still offered, but without EXTRA_OUTPUT.
            photoTakingIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }
        else
            AppState.logDebugMessage(tag, "Photo Uri was not created successfully, not using it with photo selection Intent.");

        // The chooser lists GET_CONTENT image pickers, and EXTRA_INITIAL_INTENTS adds the camera
        // intent as an extra choice.
        Intent chooserIntent = Intent.createChooser(
                photoSelectionIntent,
                AppState.getString(R.string.select_or_take_a_new_photo, activity));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoTakingIntent});
        activity.startActivityForResult(chooserIntent, 12);
    }

    public Uri getPhotoUri()
    {
        // Null until a crop result with data has set photoReady.
        return photoReady ? photoUri : null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancellation is checked before the request code, so cancelling either the chooser or the
        // crop clears photoUri; photoReady is left as it was.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            photoUri = null;
            AppState.logDebugMessage(tag, "Photo selection canceled.");
        }
        else if (requestCode == 12)
        {
            // Taking a photo / picking photo from the camera roll
            try
            {
                // Only the EXIF read throws here; the crop screen is then never launched, and the
                // exception is only recorded.
                startCrop(data);
            }
            catch(IOException ioException)
            {
                AppState.recordException(ioException);
            }
        }
        else if (requestCode == 13)
        {
            // Crop result intent
            if (data != null)
            {
                AppState.logDebugMessage(tag, "Finished cropping, photo is ready.");
                // The scan runs before photoReady is set, using the photoUri kept since
                // startPhotoSelection.
                addPhotoToGallery();
                photoReady = true;
            }
        }
    }
}
