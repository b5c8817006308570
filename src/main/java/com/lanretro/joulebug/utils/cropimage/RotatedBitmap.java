package com.lanretro.joulebug.utils.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Holds a bitmap with a rotation in degrees; the reported sizes and matrix account for that
 * rotation.
 */
public class RotatedBitmap
{
    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public int getRotatedWidth()
    {
        if (isSideways()) return bitmap.getHeight();
        else return bitmap.getWidth();
    }

    public Matrix getRotationMatrix()
    {
        Matrix matrix = new Matrix();
        if (rotation != 0)
        {
            // This builds the rotation matrix to rotate the photo from its original orientation
            // (possibly from an EXIF rotation) to the user's chosen orientation.

            // 1. Translate so that the origin is in the middle.
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            // 2. Rotate using the desired rotation.
            matrix.postRotate(rotation);
            // 3. After translation, there may be negative values.  Shift these so that all values are positive (bounds upper left hand corner).
            // Also, translate width and height values due to rotations.
            matrix.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
        }
        return matrix;
    }

    public int getRotation()
    {
        return rotation;
    }

    public int getRotatedHeight()
    {
        if (isSideways()) return bitmap.getWidth();
        else return bitmap.getHeight();
    }

    /**
     * Integer division: 90 and 270 give true, 180 gives false. 45 gives false, 135 gives true, and
     * -90 gives true, since -1 % 2 is -1.
     */
    public boolean isSideways()
    {
        return ((rotation/90)%2 != 0);
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }
}
