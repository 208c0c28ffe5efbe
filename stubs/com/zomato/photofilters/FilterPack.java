// Stand-in for the photo filter library: the list of filters that the effects screen offers.
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterPack {

    /** The filters; the first leaves the photo as it is. */
    public static List<Filter> getFilterPack(Context context) {
        List<Filter> filters = new ArrayList<>();
        filters.add(new Filter(null));
        // greyscale
        filters.add(new Filter(new float[]{
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0, 0, 0, 1, 0}));
        // sepia
        filters.add(new Filter(new float[]{
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0}));
        // brightness
        filters.add(new Filter(new float[]{
                1, 0, 0, 0, 40,
                0, 1, 0, 0, 40,
                0, 0, 1, 0, 40,
                0, 0, 0, 1, 0}));
        // contrast
        filters.add(new Filter(new float[]{
                1.4f, 0, 0, 0, -51,
                0, 1.4f, 0, 0, -51,
                0, 0, 1.4f, 0, -51,
                0, 0, 0, 1, 0}));
        // invert
        filters.add(new Filter(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0}));
        return filters;
    }
}
