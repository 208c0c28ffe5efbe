// Stand-in for the image loader's short names: the shared loader, handing on to Universal Image
// Loader.
package c.b.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 extends ImageLoader {

    private static d_2 instance;

    public static synchronized d_2 b() {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    public void a(e_2 configuration) {
        init(configuration.configuration);
    }

    public void a(String uri, ImageView view) {
        displayImage(uri, view);
    }

    public void a(String uri, ImageView view, c_2 options) {
        displayImage(uri, view, options.options);
    }
}
