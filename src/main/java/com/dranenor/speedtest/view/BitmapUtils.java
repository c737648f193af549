package com.dranenor.speedtest.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

public class BitmapUtils {

    /**
     * Create a bitmap that knows about smartphone pixel densities
     * @param context A context
     * @param width of bitmap
     * @param height of bitmap
     * @param config any value of Bitmap.Config
     * @return bitmap
     */
    public static Bitmap createDensityBitmap(Context context, int width, int height,
            Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // Tags the bitmap with the screen density so it is drawn at its pixel size without
        // rescaling.
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        return bitmap;
    }

    /**
     * Get the scaled size of a bitmap resource without decoding it
     * @param res Resource containing it
     * @param id Resource id
     */
    public static Rect getScaledBounds(Resources res, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only reads dimensions; decodeResource returns no bitmap in this mode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        // Resource density scaling, e.g. a 100px image in a 160dpi folder on a 320dpi screen gives
        // scale 2 and 200px.
        float scale = (float)options.inTargetDensity / (float)options.inDensity;
        int width = Math.round(options.outWidth * scale);
        int height = Math.round(options.outHeight * scale);
        return new Rect(0, 0, width, height);
    }

    public static Bitmap decodeBytes(byte[] data) {
        Bitmap bitmap = null;
        if (data != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                Log.w("BitmapUtil", "OOM decoding bitmap", e);
            }
        }

        return bitmap;
    }
}
