package com.dranenor.speedtest.gfx;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilters {
	
	/**
	 * Limits v to [-d, d], e.g. clamp(250, 180) is 180.
	 */
	protected static float clamp(float v, float d) {
	    return Math.min(d, Math.max(-d, v));
	}

	/**
	 * Lookup for positive contrast: index v from 0 to 100 gives the multiplier, 101 entries in
	 * all.
	 */
	private static double[] curveTable = {
		0, 0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.1, 0.11,
		0.12, 0.14, 0.15, 0.16, 0.17, 0.18, 0.2, 0.21, 0.22, 0.24,
		0.25, 0.27, 0.28, 0.3, 0.32, 0.34, 0.36, 0.38, 0.4, 0.42,
		0.44, 0.46, 0.48, 0.5, 0.53, 0.56, 0.59, 0.62, 0.65, 0.68,
		0.71, 0.74, 0.77, 0.8, 0.83, 0.86, 0.89, 0.92, 0.95, 0.98,
		1.0, 1.06, 1.12, 1.18, 1.24, 1.3, 1.36, 1.42, 1.48, 1.54,
		1.6, 1.66, 1.72, 1.78, 1.84, 1.9, 1.96, 2.0, 2.12, 2.25,
		2.37, 2.5, 2.62, 2.75, 2.87, 3.0, 3.2, 3.4, 3.6, 3.8,
		4.0, 4.3, 4.7, 4.9, 5.0, 5.5, 6.0, 6.5, 6.8, 7.0,
		7.3, 7.5, 7.8, 8.0, 8.4, 8.7, 9.0, 9.4, 9.6, 9.8, 10.0 
	};
	
    /**
     * Modifies the hue of a color matrix by the specified value
     *
     * @param matrix The ColorMatrix to modify
     * @param v      The value by which to modify the current hue
     *               [-180...180]
     */
	public static void applyHue(ColorMatrix matrix, float v) {
	    // Maps degrees to radians, e.g. 90 becomes pi/2; a zero hue leaves the matrix untouched.
	    float h = clamp(v, 180.0f) / 180.0f * (float) Math.PI;
	    if (h != 0) {
	        float cosVal = (float) Math.cos(h);
	        float sinVal = (float) Math.sin(h);
	        float lumR = 0.213f;
	        float lumG = 0.715f;
	        float lumB = 0.072f;
	        float[] mat = new float[]
	        {
	            lumR + cosVal * (1 - lumR) + sinVal * (-lumR),lumG + cosVal * (-lumG) + sinVal * (-lumG),lumB + cosVal * (-lumB) + sinVal * (1 - lumB),0,0,
	            lumR + cosVal * (-lumR) + sinVal * (0.143f),lumG + cosVal * (1 - lumG) + sinVal * (0.140f),lumB + cosVal * (-lumB) + sinVal * (-0.283f),0,0,
	            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),lumG + cosVal * (-lumG) + sinVal * (lumG),lumB + cosVal * (1 - lumB) + sinVal * (lumB),0,0,
	            0,0,0,1,0,
	            0,0,0,0,1
	        };
	        matrix.postConcat(new ColorMatrix(mat));
	    }
	}
	
    /**
     * Modifies the brightness of a color matrix by the specified value
     * 
     * @param cm The ColorMatrix to change
     * @param v  The value to change it by
     *           [-100...100]
     */
	public static void applyBrightness(ColorMatrix cm, float v) {
	    // Brightness adds v, at most plus or minus 100, to each of R, G and B; alpha is unchanged.
	    v = clamp(v, 100);
	    if (v == 0) return;
	    float[] mat = new float[] 
	    {
	        1,0,0,0,v,
	        0,1,0,0,v,
	        0,0,1,0,v,
	        0,0,0,1,0,
	        0,0,0,0,1
	    };
	    cm.postConcat(new ColorMatrix(mat));
	}
	
    /**
     * Modifies the contrast of a color matrix by the specified value
     *
     * @param cm The ColorMatrix to change
     * @param v  The value to change it by
     *           [-100...100]
     */
	public static void applyContrast(ColorMatrix cm, int v) {
	    v = (int) clamp(v, 100);
	    if (v == 0) return;
	    float c = 0f;
	    // Negative contrast scales linearly, e.g. v = -50 gives c = 63.5, a scale of 0.5.
	    if (v < 0) c = 127 + v / 100f * 127;
	    else {
	        c = v % 1;
	        if (c == 0) c = (float) curveTable[v];
	        else {
	            c = (float) (curveTable[(v << 0)] * (1 - c) + curveTable[(v << 0) + 1] * c);
	        }
	        // Turns the table multiplier into c, e.g. table 1.0 at v = 50 gives c = 254, a scale
	        // of 2.
	        c = c * 127 + 127;
	    }
	    float[] mat = new float[] 
	    {
	        c / 127.0f, 0, 0, 0, .5f * (127 - c),
	        0, c / 127.0f, 0, 0, .5f * (127 - c),
	        0, 0, c / 127.0f, 0, .5f * (127 - c),
	        0, 0, 0, 1, 0,
	        0, 0, 0, 0, 1
	    };
	    cm.postConcat(new ColorMatrix(mat));
	}

    /**
     * Modifies the saturation of a color matrix by the specified value
     * 
     * @param cm The ColorMatrix to change
     * @param v  The value to change it by
     *           [-100...100]
     */ 
	public static void applySaturation(ColorMatrix cm, float v) {
	    v = clamp(v, 100);
	    if (v == 0) return;
	    // Positive values boost up to 4x saturation, negative ones reach 0 (greyscale) at -100.
	    float s = v > 0 ? 1 + (v * 3) / 100 : 1 + v / 100;
	    float lumR = 0.3086f;
	    float lumG = 0.6094f;
	    float lumB = 0.0820f;
	    float[] mat = new float[] 
	    {
	        lumR * (1 - s) + s,lumG * (1 - s),lumB * (1 - s),0,0,
	        lumR * (1 - s),lumG * (1 - s) + s,lumB * (1 - s),0,0,
	        lumR * (1 - s),lumG * (1 - s),lumB * (1 - s) + s,0,0,
	        0,0,0,1,0,
	        0,0,0,0,1
	    };
	    cm.postConcat(new ColorMatrix(mat));
	}
	
    /**
     * Order matters: each step is post-concatenated, so hue applies first and saturation last.
     */
    public static ColorFilter createColorFilter(int brightness, int contrast, int saturation, int hue) {
    	ColorMatrix cm = new ColorMatrix();
        applyHue(cm, hue);
		ColorFilters.applyContrast(cm, contrast);
		ColorFilters.applyBrightness(cm, brightness);
		ColorFilters.applySaturation(cm, saturation);
		return new ColorMatrixColorFilter(cm);
    }
}
