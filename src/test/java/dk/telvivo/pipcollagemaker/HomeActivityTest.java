package dk.telvivo.pipcollagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import dk.telvivo.pipcollagemaker.pages.HomeActivity;
import dk.telvivo.pipcollagemaker.pages.MyViewPhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensWithSavedJpegAndPngNewestFirst() throws Exception {
        Host.grantStorage();
        File dir = Host.appFolder();
        File older = Host.photo(dir, "PHOTO-1000.jpeg", Color.RED);
        File newer = Host.photo(dir, "PHOTO-2000.png", Color.BLUE);
        Host.photo(dir, "camera.jpg", Color.GREEN);
        HomeActivity home = Host.open(HomeActivity.class, null);
        assertNotNull(home.findViewById(R.id.adView));
        final RecyclerView strip = home.findViewById(R.id.rcRecentImage);
        Host.waitFor(() -> strip.getAdapter() != null && strip.getChildCount() == 2);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.txtNoImageAvailablePhoto).getVisibility());

        final ImageView first = strip.getChildAt(0).findViewById(R.id.ivMyPhoto);
        Host.waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
        int pixel = ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(50, 50);
        assertTrue(Host.near(pixel, Color.BLUE));

        strip.getChildAt(1).findViewById(R.id.llMainPhoto).performClick();
        Intent viewer = Host.next(home);
        assertEquals(MyViewPhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(older.getPath(), viewer.getStringExtra("imagePath"));

        strip.getChildAt(0).findViewById(R.id.imgSharePhoto2).performClick();
        Intent chooser = Host.next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=dk.telvivo.pipcollagemaker"));
    }

    @Test
    public void showsNoImageTextWhenNothingIsSaved() throws Exception {
        Host.grantStorage();
        final HomeActivity home = Host.open(HomeActivity.class, null);
        Host.waitFor(() -> home.findViewById(R.id.txtNoImageAvailablePhoto).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.rcRecentImage).getVisibility());
    }
}
