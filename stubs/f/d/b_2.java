// Stand-in for the photo filter library: the thumbnail list of the effects screen.
package f.d;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class b_2 {

    private static final ArrayList<a_2> items = new ArrayList<>();

    public static void a() {
        items.clear();
    }

    public static void a(a_2 item) {
        items.add(item);
    }

    /** The items, each picture replaced by a filtered copy of thumbnail size. */
    public static ArrayList<a_2> a(Context context) {
        int size = Math.round(72 * context.getResources().getDisplayMetrics().density);
        for (a_2 item : items) {
            float scale = (float) size / Math.max(item.a.getWidth(), item.a.getHeight());
            Bitmap thumbnail = Bitmap.createScaledBitmap(item.a, Math.max(1, Math.round(item.a.getWidth() * scale)),
                    Math.max(1, Math.round(item.a.getHeight() * scale)), true);
            item.a = item.b.a(thumbnail.copy(Bitmap.Config.ARGB_8888, true));
        }
        return new ArrayList<>(items);
    }
}
