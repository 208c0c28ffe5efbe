// Stand-in for the blur library that draws the editor's background: the picture is reduced so
// that its longer side has the set length, box-blurred with the set radius and shown in the view.
package c.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class a_2 {

    private float size = 300;
    private int radius = 4;

    public static a_2 a(Context context) {
        return new a_2();
    }

    /** The length in pixels that the picture's longer side is reduced to before blurring. */
    public a_2 a(float size) {
        this.size = size;
        return this;
    }

    /** The blur radius in pixels of the reduced picture. */
    public a_2 a(int radius) {
        this.radius = radius;
        return this;
    }

    /** Shows a blurred copy in the view; the bitmap passed in stays as it is. */
    public void a(Bitmap bitmap, ImageView view) {
        float scale = Math.min(1, size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        int w = small.getWidth();
        int h = small.getHeight();
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] pass = new int[w * h];
        blur(pixels, pass, w, h, 1, w);
        blur(pass, pixels, h, w, w, 1);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        view.setImageBitmap(blurred);
    }

    /**
     * One box blur pass along lines of the given length: step is the distance between neighbours
     * on a line, lineStep between the starts of two lines.
     */
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[start + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
