/*
 * Turns embedded base64 image strings into Android drawables, scaled for the current screen. A
 * caller asks a constant for toDrawable, which decodes the string once through decodeBitmap with
 * density options from buildDecodeOptions. It then wraps the bitmap in a BitmapDrawable with a
 * target density set. Both the options and the bitmap are cached on the enum constant, so every
 * caller of that constant shares them after the first decode. The static dip helpers convert
 * density-independent sizes to pixels.
 */
package com.solberen.monetbidder.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public enum Icon2
{
   LEFT_ARROW ( "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAAXNSR0IArs4c6QAAAVlpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IlhNUCBDb3JlIDUuNC4wIj4KICAgPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICAgICAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgICAgICAgICAgeG1sbnM6dGlmZj0iaHR0cDovL25zLmFkb2JlLmNvbS90aWZmLzEuMC8iPgogICAgICAgICA8dGlmZjpPcmllbnRhdGlvbj4xPC90aWZmOk9yaWVudGF0aW9uPgogICAgICA8L3JkZjpEZXNjcmlwdGlvbj4KICAgPC9yZGY6UkRGPgo8L3g6eG1wbWV0YT4KTMInWQAAAHVJREFUSA3tkFEKwCAMQ2Un3807IwgiQmO04MCCX6bvtU3p1q8uYGZv2MCA52chggoPEbTw7YIeDoFX9AkzqNzcA/b/lECFQ+YKVuAjweMaIwIrW9DzqBJagKAimRKMJNMApqHdhMlLmSqRmtkmSNjszZ1zgQ8N69bBDGpSEQAAAABJRU5ErkJggg==" ),

   RIGHT_ARROW ( "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAQAAABKfvVzAAAAPElEQVQ4y93SsQ0AMAjEQEb/zZ0JUGQJisT9FYiv+jhiAZKAJHAhdMWCjoAkIMksyOrRmXrcxDSyO++HOk6zBxBQ3QqrAAAAAElFTkSuQmCC" ),

   REFRESH ( "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAQAAABKfvVzAAAA0ElEQVQ4y63UMWpCQRSF4VdFBckSUqQNIVHi/ixSpLFRQyxci0UWISIpguAadBD8rDTKXM174ikP55+5c+BOUdxKulUBFRFKIlpG5hIlEA1jp+pejn9jpaetVub8MRae8ke7j2dntY8f1+rRr+ccGKEX3vyBz9yeox0Cb5jldkItBOpIub3B3Zn2WMcjtUKgg2luf+E9BPoY5PaLHw9Bqa+SbVBrUWj+xTnElxj+swmgoaMvYRK3dxrfa2t4MX4ErE0NwtljpOI+VwSu+ALOaweegd/nMo7VAwAAAABJRU5ErkJggg==" ),

   CLOSE ( "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAQAAABKfvVzAAAAdklEQVQ4y+WTuQ3AIBAEaQKK8NN/BEUArmccgGyj43MMIZo5TqtFqbUPJxYtbg2OvS44IJQKhguwdUETSiXjXr77KhGICRjihWKm8Dw3KXP4Z5VZ/Lfw7B5kyD1cy5C7uAx5iJcht6vhRTUi4OrC0Szftvi/vAFNdbZ2Dp661QAAAABJRU5ErkJggg==" );

   private final String base64Data;
   /**
    * Lazily filled by decodeBitmap and kept for the life of the process; built with the options
    * and density of the first context passed in.
    */
   private Bitmap bitmap;
   private BitmapFactory.Options decodeOptions;

   Icon2(String base64Data)
   {
      this.base64Data = base64Data;
   }

   public static float dipToPixels(float dip, Context context)
   {
      Resources res = context.getResources();
      return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics() );
   }

   public static int dipToPixelInt(float dip, Context context)
   {
      // Adding 0.5 before the cast rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5,
      // plus 0.5 is 5.0, so 5.
      return (int) ( dipToPixels( dip, context ) + 0.5f );
   }

   /**
    * Built once and reused by every later decode of this constant, so later contexts with other
    * metrics do not change the options.
    */
   private BitmapFactory.Options buildDecodeOptions(Context context)
   {
      if ( decodeOptions == null ) {
         DisplayMetrics metrics = context.getResources().getDisplayMetrics();
         decodeOptions = new BitmapFactory.Options();
         // Below DENSITY_XHIGH (320 dpi) the data is treated as medium density (160 dpi) and
         // scaled to the screen: on a 240 dpi screen it grows by 1.5. At 320 dpi and above the
         // options stay at their defaults.
         if ( metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH ) {
            decodeOptions.inScreenDensity = metrics.densityDpi;
            decodeOptions.inTargetDensity = metrics.densityDpi;
            decodeOptions.inDensity = DisplayMetrics.DENSITY_MEDIUM;
         }
      }
      return decodeOptions;
   }

   private Bitmap decodeBitmap(Context context)
   {
      // The base64 string is decoded only on the first call; later calls return the cached bitmap
      // even if a different context is passed.
      if ( bitmap == null ) {
         byte[] data = Base64.decode( base64Data, Base64.DEFAULT );

         bitmap = BitmapFactory.decodeByteArray( data, 0, data.length, buildDecodeOptions( context ) );
      }

      return bitmap;
   }

   /**
    * Returns a new drawable on each call, all wrapping the same cached bitmap.
    */
   public Drawable toDrawable(Context context)
   {
      Drawable drawable;
      try {
         drawable = new BitmapDrawable( context.getResources(), decodeBitmap( context ) );

         /**
          * The target density is the screen's horizontal dpi, converted from dip to pixels.
          */
         int targetDensity = dipToPixelInt( (float) context.getResources()
                 .getDisplayMetrics().xdpi, context );
         ( (BitmapDrawable) drawable ).setTargetDensity( targetDensity );

      } catch ( Exception ex ) {
         // Any failure while decoding or building the drawable yields null instead of an
         // exception, so callers must check for null.
         drawable = null;
      }

      return drawable;
   }
}
