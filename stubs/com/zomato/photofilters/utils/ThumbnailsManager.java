// Stand-in for the photo filter library: the thumbnail list of the effects screen.
package com.zomato.photofilters.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailsManager {

    private static final ArrayList<ThumbnailItem> items = new ArrayList<>();

    public static void clearThumbs() {
        items.clear();
    }

    public static void addThumb(ThumbnailItem item) {
        items.add(item);
    }

    /** The items, each picture replaced by a filtered copy of thumbnail size. */
    public static List<ThumbnailItem> processThumbs(Context context) {
        int size = Math.round(72 * context.getResources().getDisplayMetrics().density);
        for (ThumbnailItem item : items) {
            float scale = (float) size / Math.max(item.image.getWidth(), item.image.getHeight());
            Bitmap thumbnail = Bitmap.createScaledBitmap(item.image, Math.max(1, Math.round(item.image.getWidth() * scale)),
                    Math.max(1, Math.round(item.image.getHeight() * scale)), true);
            item.image = item.filter.processFilter(thumbnail.copy(Bitmap.Config.ARGB_8888, true));
        }
        return new ArrayList<>(items);
    }
}
