// Stand-in for the photo filter library: one thumbnail of the effects list.
package f.d;

import android.graphics.Bitmap;

public class a_2 {

    /** The thumbnail's picture. */
    public Bitmap a;
    /** The thumbnail's filter. */
    public f.c.a_2 b;
}
