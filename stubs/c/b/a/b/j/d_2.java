// Stand-in for the image loader's short names: the scale types, named as Universal Image Loader's
// ImageScaleType names them.
package c.b.a.b.j;

public enum d_2 {
    IN_SAMPLE_POWER_OF_2
}
