// Stand-in for the photo filter library: one thumbnail of the effects list.
package com.zomato.photofilters.utils;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

public class ThumbnailItem {

    /** The thumbnail's picture. */
    public Bitmap image;
    /** The thumbnail's filter. */
    public Filter filter;
}
