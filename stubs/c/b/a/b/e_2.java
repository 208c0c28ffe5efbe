// Stand-in for the image loader's short names: the loader's configuration, handing on to
// Universal Image Loader.
package c.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {

    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class b_2 extends ImageLoaderConfiguration.Builder {

        public b_2(Context context) {
            super(context);
        }

        public b_2 a(MemoryCache memoryCache) {
            memoryCache(memoryCache);
            return this;
        }

        /** The default display options. */
        public b_2 a(c_2 options) {
            defaultDisplayImageOptions(options.options);
            return this;
        }

        public e_2 a() {
            return new e_2(build());
        }
    }
}
