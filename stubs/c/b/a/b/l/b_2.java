// Stand-in for the image loader's short names: the fade-in displayer of Universal Image Loader.
package c.b.a.b.l;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b_2 extends FadeInBitmapDisplayer {

    public b_2(int durationMillis) {
        super(durationMillis);
    }
}
