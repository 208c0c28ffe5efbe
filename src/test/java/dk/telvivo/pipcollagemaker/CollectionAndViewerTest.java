/*
 * Robolectric tests for the saved-pictures collection and the single-picture viewer, driven
 * through their buttons. MediaIndex is registered under the media authority and records _data
 * paths, so the tests can check that deleting a picture also removes its media row. Before each
 * test, storage is granted and the rows are cleared. The tests then open screens through Host and
 * follow the intents those screens start.
 */
package dk.telvivo.pipcollagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import dk.telvivo.pipcollagemaker.pages.HomeActivity;
import dk.telvivo.pipcollagemaker.pages.MyCollectionPhotoActivity;
import dk.telvivo.pipcollagemaker.pages.MyViewPhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class CollectionAndViewerTest {

    /** The media index: the _data paths it lists. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric builds and the test methods share one list.
         */
        static final List<String> rows = new ArrayList<>();

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Fails the test unless the app deletes by an exact _data match with one argument.
            assertEquals("_data=?", selection);
            // Reports 1 only for a path that is listed, so deleting by the wrong path leaves the
            // row and the size checks catch it.
            return rows.remove(args[0]) ? 1 : 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void storage() {
        Host.grantStorage();
        MediaIndex.rows.clear();
        // Registers the provider under the authority "media", which MediaStore URIs use, so the
        // app's media deletes reach it.
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
    }

    private MyCollectionPhotoActivity openCollection() {
        HomeActivity home = Host.open(HomeActivity.class, null);
        // Clicking View All only starts an intent; the collection screen is then opened from that
        // captured intent.
        home.findViewById(R.id.txtViewAll).performClick();
        return Host.open(MyCollectionPhotoActivity.class, Host.next(home));
    }

    @Test
    public void collectionShowsSavedPicturesNewestFirstAndGoesBack() throws Exception {
        File dir = Host.appFolder();
        Host.photo(dir, "PHOTO-1000.jpeg", Color.RED);
        Host.photo(dir, "PHOTO-2000.png", Color.BLUE);
        // The text file checks that only the two pictures are listed.
        Host.photo(dir, "notes.txt", Color.GREEN);
        MyCollectionPhotoActivity collection = openCollection();
        final RecyclerView grid = collection.findViewById(R.id.rcMyCollection);
        Host.waitFor(() -> grid.getChildCount() == 2);
        assertEquals(View.GONE, collection.findViewById(R.id.txtNoFound).getVisibility());
        final ImageView first = grid.getChildAt(0).findViewById(R.id.ivMyPhoto);
        Host.waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
        // The first cell is blue, the PHOTO-2000 picture, so the newer one is listed first.
        assertTrue(Host.near(((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(20, 20), Color.BLUE));

        collection.findViewById(R.id.imgPrevious).performClick();
        assertTrue(collection.isFinishing());
    }

    @Test
    public void collectionSaysNoneFoundWhenEmptyOrUnlisted() throws Exception {
        final MyCollectionPhotoActivity collection = openCollection();
        Host.waitFor(() -> collection.findViewById(R.id.txtNoFound).getVisibility() == View.VISIBLE);
        // A plain file under the folder's name cannot be listed.
        File dir = Host.appFolder();
        dir.delete();
        dir.createNewFile();
        final MyCollectionPhotoActivity again = openCollection();
        Host.waitFor(() -> again.findViewById(R.id.txtNoFound).getVisibility() == View.VISIBLE);
    }

    @Test
    public void collectionItemOpensSharesAndDeletesThroughALinkedFolder() throws Exception {
        // The app folder is a link, so the media index knows the pictures by their link path.
        File real = new File(RuntimeEnvironment.getApplication().getCacheDir(), "real");
        real.mkdirs();
        File dir = Host.appFolder();
        dir.delete();
        // Every picture path under dir now goes through the link, and differs from its resolved
        // path under real.
        Files.createSymbolicLink(dir.toPath(), real.toPath());
        File older = Host.photo(dir, "PHOTO-1000.jpeg", Color.RED);
        File newer = Host.photo(dir, "PHOTO-2000.jpeg", Color.BLUE);
        MediaIndex.rows.add(newer.getAbsolutePath());
        MediaIndex.rows.add(older.getAbsolutePath());
        MyCollectionPhotoActivity collection = openCollection();
        final RecyclerView grid = collection.findViewById(R.id.rcMyCollection);
        Host.waitFor(() -> grid.getChildCount() == 2);

        // Index 1 is the older, red picture, since the grid lists the newest first.
        grid.getChildAt(1).findViewById(R.id.llMainPhoto).performClick();
        // The viewer gets the path as listed, through the link.
        assertEquals(older.getPath(), Host.next(collection).getStringExtra("imagePath"));
        grid.getChildAt(1).findViewById(R.id.imgSharePhoto).performClick();
        // The share goes out inside a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = Host.next(collection).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(older), share.getParcelableExtra(Intent.EXTRA_STREAM));

        grid.getChildAt(0).findViewById(R.id.imgDeletePhoto).performClick();
        confirm();
        // The adapter count is polled because the removal may land after confirm returns.
        Host.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertFalse(newer.exists());
        // One row is left: the newer picture's link path matched and was removed, and the older
        // picture's row stays.
        assertEquals(1, MediaIndex.rows.size());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * -1 is the positive button. Idling the main looper runs the work the click queued before the
     * assertions.
     */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private MyViewPhotoActivity openViewer(File picture) {
        return Host.open(MyViewPhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyViewPhotoActivity.class).putExtra("imagePath", picture.getPath()));
    }

    @Test
    public void viewerShowsThePictureAndBackCloses() throws Exception {
        File picture = Host.photo(Host.appFolder(), "PHOTO-1000.jpeg", Color.RED, Color.BLUE);
        MyViewPhotoActivity viewer = openViewer(picture);
        ImageView shown = viewer.findViewById(R.id.imgViwPhoto);
        // The viewer shows the picture's second colour at (150, 50), so the bitmap is shown
        // unscaled.
        assertTrue(Host.near(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(150, 50), Color.BLUE));
        viewer.findViewById(R.id.imgPrevious).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void viewerSharesToInstalledAppsAndSaysWhichAreMissing() throws Exception {
        File picture = Host.photo(Host.appFolder(), "PHOTO-1000.jpeg", Color.RED);
        // Makes startActivity fail when nothing resolves the intent, so only share targets that
        // were registered can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new android.content.pm.ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.Share";
        // Only this one package resolves an image send, so the other three buttons must answer
        // with an install message.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.whatsapp"), whatsapp);
        MyViewPhotoActivity viewer = openViewer(picture);

        viewer.findViewById(R.id.imgW).performClick();
        Intent sent = Host.next(viewer);
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share text carries a store link with this app's package id.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("id=dk.telvivo.pipcollagemaker"));
        int[] others = {R.id.imgI, R.id.imgF, R.id.imgT};
        String[] names = {"instagram", "facebook", "twitter"};
        for (int i = 0; i < others.length; i++) {
            viewer.findViewById(others[i]).performClick();
            assertEquals("Please install " + names[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void viewerDeletesAfterConfirmingAndCloses() throws Exception {
        File picture = Host.photo(Host.appFolder(), "PHOTO-1000.jpeg", Color.RED);
        // The row holds the canonical path, and it must be gone afterwards, so the viewer's delete
        // has to name that path.
        MediaIndex.rows.add(picture.getCanonicalPath());
        MyViewPhotoActivity viewer = openViewer(picture);
        viewer.findViewById(R.id.imgRemove).performClick();
        confirm();
        assertFalse(picture.exists());
        assertTrue(MediaIndex.rows.isEmpty());
        assertTrue(viewer.isFinishing());
    }
}
