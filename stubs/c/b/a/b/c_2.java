// Stand-in for the image loader's short names: display options, handing on to Universal Image
// Loader.
package c.b.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class c_2 {

    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class b_2 extends DisplayImageOptions.Builder {

        /** Caches in memory. */
        public b_2 b() {
            cacheInMemory(true);
            return this;
        }

        /** Caches on disk. */
        public b_2 c() {
            cacheOnDisk(true);
            return this;
        }

        public b_2 c(boolean resetViewBeforeLoading) {
            resetViewBeforeLoading(resetViewBeforeLoading);
            return this;
        }

        public b_2 a(boolean cacheInMemory) {
            cacheInMemory(cacheInMemory);
            return this;
        }

        public b_2 b(boolean cacheOnDisk) {
            cacheOnDisk(cacheOnDisk);
            return this;
        }

        /** The image shown for an empty uri. */
        public b_2 b(int imageRes) {
            showImageForEmptyUri(imageRes);
            return this;
        }

        /** The image shown when loading fails. */
        public b_2 c(int imageRes) {
            showImageOnFail(imageRes);
            return this;
        }

        /** The delay before loading, in ms. */
        public b_2 a(int delayInMillis) {
            delayBeforeLoading(delayInMillis);
            return this;
        }

        public b_2 a(c.b.a.b.j.d_2 scaleType) {
            imageScaleType(ImageScaleType.valueOf(scaleType.name()));
            return this;
        }

        public b_2 a(Bitmap.Config config) {
            bitmapConfig(config);
            return this;
        }

        public b_2 a(BitmapDisplayer displayer) {
            displayer(displayer);
            return this;
        }

        public c_2 a() {
            return new c_2(build());
        }
    }
}
