// Stand-in for android-gif-drawable, whose native decoder can't load on the host JVM: it shows a
// GIF resource's first frame and reads the play length from the GIF's frame delays.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {

    private final int duration;
    private boolean running;

    public GifDrawable(Resources res, int id) throws IOException {
        this(res, read(res, id));
    }

    private GifDrawable(Resources res, byte[] gif) {
        super(res, BitmapFactory.decodeByteArray(gif, 0, gif.length));
        duration = totalDelay(gif);
    }

    private static byte[] read(Resources res, int id) throws IOException {
        InputStream in = res.openRawResource(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        byte[] gif = out.toByteArray();
        if (gif.length < 13 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
            throw new IOException("Not a GIF resource: " + id);
        }
        return gif;
    }

    /** The sum of the frame delays in milliseconds, walking the GIF's blocks. */
    private static int totalDelay(byte[] gif) {
        int delay = 0;
        int pos = 13 + colorTableSize(gif[10]);
        while (pos < gif.length && gif[pos] != 0x3B) {
            if (gif[pos] == 0x21) {
                if ((gif[pos + 1] & 0xFF) == 0xF9) {
                    delay += ((gif[pos + 4] & 0xFF) | (gif[pos + 5] & 0xFF) << 8) * 10;
                }
                pos = skipSubBlocks(gif, pos + 2);
            } else if (gif[pos] == 0x2C) {
                pos = skipSubBlocks(gif, pos + 10 + colorTableSize(gif[pos + 9]) + 1);
            } else {
                break;
            }
        }
        return delay;
    }

    private static int colorTableSize(byte packed) {
        return (packed & 0x80) != 0 ? 3 << ((packed & 0x07) + 1) : 0;
    }

    private static int skipSubBlocks(byte[] gif, int pos) {
        while (pos < gif.length && gif[pos] != 0) {
            pos += (gif[pos] & 0xFF) + 1;
        }
        return pos + 1;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void start() {
        // Only sets the flag that isRunning reports, so no later frame is ever drawn, unlike
        // android-gif-drawable, where start begins playing the animation.
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
