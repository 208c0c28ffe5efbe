// Stand-in for the photo filter library: a filter is a colour matrix applied to every pixel in
// plain Java.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public class Filter {

    private final float[] matrix;

    /** A 4x5 colour matrix over red, green, blue and alpha; null leaves the photo as it is. */
    public Filter(float[] matrix) {
        this.matrix = matrix;
    }

    /** Changes the given mutable bitmap in place and returns it. */
    public Bitmap processFilter(Bitmap bitmap) {
        if (matrix == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] m = matrix;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24, r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            pixels[i] = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]) << 24
                    | clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]) << 16
                    | clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]) << 8
                    | clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
