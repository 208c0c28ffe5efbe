// Stand-in for the image loader's short names: Universal Image Loader's memory cache of weak
// references.
package c.b.a.a.b.d;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class c_2 extends WeakMemoryCache {
}
