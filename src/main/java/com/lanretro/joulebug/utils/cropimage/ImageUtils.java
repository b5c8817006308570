/*
 * Bitmap helpers for the crop code, plus a runner that shows a progress dialog while a task runs.
 * rotateBitmap and rotateBitmapByAngle rotate through a Matrix, and scaleAndCropBitmap fits a
 * bitmap to a target size by scaling and then center-cropping, or centers it unscaled.
 * runWithProgress shows a modal ProgressDialog and starts a new thread running a ProgressTask.
 * That task runs the work, then posts the dialog's dismissal to the given Handler, and hides,
 * shows or dismisses the dialog as the host's lifecycle callbacks arrive.
 */
package com.lanretro.joulebug.utils.cropimage;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import java.io.Closeable;

import app.main.AppState;

public class ImageUtils
{
    /**
     * A null is ignored; any Throwable from close is recorded, not rethrown.
     */
    public static void closeQuietly(Closeable closeable)
    {
        try
        {
            if (closeable != null)
                closeable.close();
        }
        catch (Throwable t)
        {
            // don't swallow a throwable without telling app state to record it
            AppState.recordException(t);
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationDegrees)
    {
        // Returns the input unchanged for a zero angle or a null bitmap.
        if (rotationDegrees == 0 || bitmap == null) return bitmap;
        Matrix matrix = new Matrix();
        // Rotates about the center; createBitmap with a matrix recomputes bounds, so a 400x300
        // bitmap at 90 becomes 300x400.
        matrix.setRotate(rotationDegrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        try
        {
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same instance; the source is recycled only when a new
            // bitmap came back, so callers must use the returned reference.
            if (bitmap != rotatedBitmap)
            {
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        }
        catch (OutOfMemoryError e)
        {
            // On OutOfMemoryError the original bitmap is returned unrotated.
            AppState.recordException(e);
        }
        return bitmap;
    }

    /**
     * Unlike rotateBitmap, there is no zero or null shortcut and the source is not recycled.
     */
    public static Bitmap rotateBitmapByAngle(Bitmap bitmap, float angle)
    {
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void runWithProgress(LifecycleHost host, String title,
            String message, Runnable task, Handler handler)
    {
        // Indeterminate and not cancelable, so the dialog stays until the task dismisses it.
        final ProgressDialog progress = ProgressDialog.show(host, title,
                message, true, false);
        // ProgressTask registers itself as the host's lifecycle listener in its constructor.
        Thread backgroundThread = new Thread(new ProgressTask(host, task,
                progress, handler));
        backgroundThread.start();
    }

    public static Bitmap scaleAndCropBitmap(Matrix matrix, Bitmap bitmap,
            final int targetWidth, final int targetHeight, boolean stretchToFit)
    {
        // A negative space means the bitmap is smaller than the target in that dimension.
        int horizontalSpace = bitmap.getWidth() - targetWidth;
        int verticalSpace = bitmap.getHeight() - targetHeight;

        // Without stretching, a bitmap smaller in either dimension is not scaled but centered on a
        // blank canvas. For 100x300 into 200x200: left 0, top 50, from (0,50,100,250), filterLeft
        // 50, filterTop 0, to (50,0,150,200).
        if (!stretchToFit && (horizontalSpace < 0 || verticalSpace < 0))
        {
            Bitmap finalBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(finalBitmap);
            int left = Math.max(0, horizontalSpace / 2);
            int top = Math.max(0, verticalSpace / 2);
            Rect from = new Rect(left, top, left
                    + Math.min(targetWidth, bitmap.getWidth()), top
                    + Math.min(targetHeight, bitmap.getHeight()));
            int filterLeft = (targetWidth - from.width()) / 2;
            int filterTop = (targetHeight - from.height()) / 2;
            Rect to = new Rect(filterLeft, filterTop, targetWidth - filterLeft,
                    targetHeight - filterTop);
            Paint paint = null;
            canvas.drawBitmap(bitmap, from, to, paint);
            return finalBitmap;
        } else
        {
            float widthRatio = ((float) bitmap.getWidth() / (float) targetWidth);
            float heightRatio = ((float) bitmap.getHeight() / (float) targetHeight);

            Bitmap scaledBitmap;
            Matrix scale = null;
            // A bitmap wider than the target's shape is scaled by height so the height fits and
            // the width overflows for cropping. For 800x400 into 200x200: ratios 4 and 2, factor
            // 0.5, giving 400x200 and xOffset 100.
            if ((widthRatio > heightRatio))
            {
                float scaleFactor = (float) targetHeight / (float) bitmap.getHeight();
                // Factors from 0.9 to 1.0 skip scaling and leave the crop to trim the excess;
                // otherwise the caller's matrix is overwritten with the scale.
                if ((scaleFactor < .9f) || (scaleFactor > 1.0f))
                {
                    scale = matrix;
                    scale.setScale(scaleFactor, scaleFactor);
                }
            } else
            {
                float scaleFactor = (float) targetWidth / (float) bitmap.getWidth();
                if ((scaleFactor < .9f) || (scaleFactor > 1.0f))
                {
                    scale = matrix;
                    scale.setScale(scaleFactor, scaleFactor);
                }
            }

            if (scale != null)
            {
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), scale, true);
            } else scaledBitmap = bitmap;

            // Centers the crop window; clamping keeps the offsets from going negative.
            final int xPos = (scaledBitmap.getWidth() - targetWidth) / 2;
            final int xOffset = Math.max(0, xPos);
            final int yPos = (scaledBitmap.getHeight() - targetHeight) / 2;
            final int yOffset = Math.max(0, yPos);
            Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, xOffset,
                    yOffset, targetWidth, targetHeight);

            // Frees only the intermediate scaled bitmap; the source stays with the caller.
            if (scaledBitmap != bitmap) scaledBitmap.recycle();

            return croppedBitmap;
        }
    }

    /**
     * Runs the task on the background thread and, as a lifecycle listener, keeps the dialog in
     * step with the host.
     */
    private static class ProgressTask extends LifecycleListener implements
            Runnable
    {
        private final LifecycleHost owner;
        private final ProgressDialog dialog;
        private final Runnable task;
        private final Handler handler;

        public ProgressTask(LifecycleHost owner, Runnable task,
                ProgressDialog dialog, Handler handler)
        {
            this.owner = owner;
            this.dialog = dialog;
            this.task =  task;
            this.owner.addListener(this);
            this.handler = handler;
        }

        @Override
        public void onPause(LifecycleHost host)
        {
            // Hides rather than dismisses, so onResume can show the same dialog again.
            dialog.hide();
        }

        /**
         * Unregisters the listener and dismisses the dialog, but only while it still has a window.
         */
        private final Runnable dismissRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                owner.removeListener(ProgressTask.this);

                if (dialog.getWindow() != null)
                {
                    dialog.dismiss();
                }
            }
        };

        @Override
        public void onDestroy(LifecycleHost host)
        {
            // Dismisses at once on destroy, and removes any pending posted dismissal still queued
            // on the handler.
            dismissRunnable.run();
            handler.removeCallbacks(dismissRunnable);
        }

        @Override
        public void onResume(LifecycleHost host)
        {
            dialog.show();
        }

        @Override
        public void run()
        {
            try
            {
                task.run();
            }
            finally
            {
                // The finally block posts dismissal even when the task throws; the exception still
                // ends the background thread.
                handler.post(dismissRunnable);
            }
        }
    }
}
