/*
 * Robolectric tests that drive HomeActivity as a user would. Each test seeds files in the emulated
 * external storage through Host, opens the screen, and lets background loading finish with
 * Host.waitFor. It then clicks views and checks the intents the screen starts, read one at a time
 * with Host.next. Storage is granted before opening whenever a test needs the screen's normal
 * path, because without it the screen asks for permission first. The system's permission prompts
 * then show up as started activities, which drainPermissionRequests takes off.
 */
package dk.telvivo.pipcollagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import com.collage.multiple_media_picker.Gallery;

import java.io.File;
import java.util.Arrays;

import dk.telvivo.pipcollagemaker.extra.AppPrefs;
import dk.telvivo.pipcollagemaker.extra.AssetExtractTask;
import dk.telvivo.pipcollagemaker.pages.EditPipPhotoActivity;
import dk.telvivo.pipcollagemaker.pages.HomeActivity;
import dk.telvivo.pipcollagemaker.pages.MyCollectionPhotoActivity;
import dk.telvivo.pipcollagemaker.pages.MyViewPhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensWithSavedJpegAndPngNewestFirst() throws Exception {
        Host.grantStorage();
        File dir = Host.appFolder();
        // Both names start with PHOTO-. The file written second, PHOTO-2000.png, is the one that
        // must come first in the strip.
        File older = Host.photo(dir, "PHOTO-1000.jpeg", Color.RED);
        File newer = Host.photo(dir, "PHOTO-2000.png", Color.BLUE);
        // This third file sits in the same folder, yet the strip must end with two items, so the
        // screen must leave it out.
        Host.photo(dir, "camera.jpg", Color.GREEN);
        HomeActivity home = Host.open(HomeActivity.class, null);
        assertNotNull(home.findViewById(R.id.adView));
        final RecyclerView strip = home.findViewById(R.id.rcRecentImage);
        // The listing completes off the main thread. waitFor idles the main looper between checks
        // until the adapter is set and both rows are laid out.
        Host.waitFor(() -> strip.getAdapter() != null && strip.getChildCount() == 2);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.txtNoImageAvailablePhoto).getVisibility());

        final ImageView first = strip.getChildAt(0).findViewById(R.id.ivMyPhoto);
        // The thumbnail is set after decoding, so the test waits for a real bitmap before reading
        // a pixel. Every pixel of the photo is blue, and near accepts a gap under 40 per channel
        // to allow for decoding.
        Host.waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
        int pixel = ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(50, 50);
        assertTrue(Host.near(pixel, Color.BLUE));

        // Row 1 holds the older photo. Tapping the row must open the viewer with that file's path.
        strip.getChildAt(1).findViewById(R.id.llMainPhoto).performClick();
        Intent viewer = Host.next(home);
        assertEquals(MyViewPhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(older.getPath(), viewer.getStringExtra("imagePath"));

        // The share button of row 0 must wrap the real intent in a chooser. That intent carries
        // the newer file as a file uri, plus a text holding the app's store id.
        strip.getChildAt(0).findViewById(R.id.imgSharePhoto2).performClick();
        Intent chooser = Host.next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=dk.telvivo.pipcollagemaker"));
    }

    @Test
    public void aReloadChangesTheStripOnlyOnTheMainThread() throws Exception {
        Host.grantStorage();
        File dir = Host.appFolder();
        Host.photo(dir, "PHOTO-1000.jpeg", Color.RED);
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        final RecyclerView strip = screen.get().findViewById(R.id.rcRecentImage);
        Host.waitFor(() -> strip.getChildCount() == 1);
        Host.photo(dir, "PHOTO-2000.jpeg", Color.BLUE);
        // Background work now runs at once on the calling thread, but its result is still posted
        // to the paused main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Coming back to the screen lists the folder again, now with two photos.
        screen.pause().stop().restart();
        // The new list has been read but not delivered, so the adapter still holds the old single
        // item. The strip may change only when the posted result runs.
        assertEquals(1, strip.getAdapter().getItemCount());
        Host.waitFor(() -> strip.getChildCount() == 2);
    }

    @Test
    public void showsNoImageTextWhenNothingIsSavedOrTheFolderIsUnlisted() throws Exception {
        Host.grantStorage();
        final HomeActivity home = Host.open(HomeActivity.class, null);
        // Nothing has been saved yet, so the empty text must appear and the strip must be hidden.
        Host.waitFor(() -> home.findViewById(R.id.txtNoImageAvailablePhoto).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.rcRecentImage).getVisibility());
        // A plain file under the folder's name cannot be listed.
        File dir = Host.appFolder();
        dir.delete();
        dir.createNewFile();
        // A fresh screen lists again. Here the listing of a plain file fails, and the same empty
        // text must appear.
        final HomeActivity again = Host.open(HomeActivity.class, null);
        Host.waitFor(() -> again.findViewById(R.id.txtNoImageAvailablePhoto).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startPicksTwoPhotosAndExtractsTemplatesOnlyOnTheFirstPick() throws Exception {
        Host.grantStorage();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File a = Host.photo(dcim, "a.jpg", Color.RED);
        File b = Host.photo(dcim, "b.png", Color.BLUE);
        Host.photo(dcim, "c.jpeg", Color.GREEN);
        HomeActivity home = Host.open(HomeActivity.class, null);
        // The tap must start the picker for a result, with request code 101 and mode 2.
        home.findViewById(R.id.imgStartPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, pick.requestCode);
        assertEquals(2, pick.intent.getIntExtra("mode", 0));
        assertEquals(Gallery.class.getName(), Host.next(home).getComponent().getClassName());

        // The picker runs with the very intent the screen sent, so its selection limit comes from
        // HomeActivity.
        Gallery gallery = Host.open(Gallery.class, pick.intent);
        // The picker's layout was added in the order title, Done button, list. Child 1 is
        // therefore Done and child 2 the list.
        ViewGroup screen = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) screen.getChildAt(2);
        // The paths sort as a.jpg, b.png, c.jpeg. The third tap would check a third row, and the
        // picker unchecks it again. Two checked rows mean the screen asked for at most two.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        assertEquals(2, list.getCheckedItemCount());
        screen.getChildAt(1).performClick();
        Intent picked = shadowOf(gallery).getResultIntent();
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), picked.getStringArrayListExtra("result"));

        // -1 is RESULT_OK. The screen must first extract the templates, then open the editor.
        shadowOf(home).receiveResult(pick.intent, -1, picked);
        final File frame = new File(home.getFilesDir(), "Photo/pip/pip0/pimg.png");
        // Extraction runs off the main thread and the editor is started only after it. The test
        // therefore waits until the frame file exists and an intent is queued.
        Host.waitFor(() -> frame.exists() && shadowOf(home).peekNextStartedActivity() != null);
        Intent editor = Host.next(home);
        assertEquals(EditPipPhotoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked.getStringArrayListExtra("result"), editor.getStringArrayListExtra("res"));

        // A later pick opens the editor at once, without extracting again.
        frame.delete();
        // This time the editor intent is there without idling the looper, and the deleted frame
        // stays gone.
        shadowOf(home).receiveResult(pick.intent, -1, picked);
        assertNotNull(Host.next(home));
        assertFalse(frame.exists());
    }

    @Test
    public void viewAllOpensTheCollection() {
        Host.grantStorage();
        HomeActivity home = Host.open(HomeActivity.class, null);
        home.findViewById(R.id.txtViewAll).performClick();
        assertEquals(MyCollectionPhotoActivity.class.getName(), Host.next(home).getComponent().getClassName());
    }

    @Test
    public void overflowMenuSharesRatesAndOpensThePrivacyPolicy() {
        Host.grantStorage();
        HomeActivity home = Host.open(HomeActivity.class, null);
        home.findViewById(R.id.imgOverflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is taken from the shadow so that menu items can be chosen without showing
        // the popup.
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();

        // Item 0 shares the app: a plain send whose text ends with the store id.
        menu.onMenuItemClick(popup.getMenu().getItem(0));
        Intent share = Host.next(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=dk.telvivo.pipcollagemaker"));

        // Item 1 shows the rate dialog. Opened from the menu, it hides the later choice.
        menu.onMenuItemClick(popup.getMenu().getItem(1));
        android.app.Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, rate.findViewById(R.id.txtLaterPhoto).getVisibility());
        rate.findViewById(R.id.txtRateUsPhoto).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=dk.telvivo.pipcollagemaker",
                Host.next(home).getDataString());

        // Item 2 opens the privacy policy as a view intent.
        menu.onMenuItemClick(popup.getMenu().getItem(2));
        assertEquals(Intent.ACTION_VIEW, Host.next(home).getAction());
    }

    @Test
    public void backShowsTheRateDialogWhoseOtherChoiceLeaves() {
        Host.grantStorage();
        HomeActivity home = Host.open(HomeActivity.class, null);
        // Back does not leave at once; it shows the rate dialog.
        home.onBackPressed();
        android.app.Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.txtRateUsPhoto).performClick();
        assertEquals(Intent.ACTION_VIEW, Host.next(home).getAction());
        // Choosing to rate opens the store and keeps the screen open.
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // The later choice is the one that finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtLaterPhoto).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void refusedStorageAsksAgainOrLeadsToSettingsAndRunsThePendingAction() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        HomeActivity home = Host.open(HomeActivity.class, null);
        // With storage not granted, opening the screen already asks for it with request code 2.
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
        // Start is tapped while storage is refused. Its action must wait, so only permission
        // prompts may have been started.
        home.findViewById(R.id.imgStartPhoto).performClick();
        drainPermissionRequests(home);

        String[] permissions = {storage};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // If the system says a reason should be shown, a refusal leads to a retry dialog.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        home.onRequestPermissionsResult(2, permissions, denied);
        androidx.appcompat.app.AlertDialog retry = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // -1 is the positive button.
        assertEquals("RE-TRY", retry.getButton(-1).getText().toString());
        Object asked = shadowOf(home).getLastRequestedPermission();
        retry.getButton(-1).performClick();
        // The dialog delivers button clicks through the main looper, so the looper must run before
        // anything is checked.
        ShadowLooper.idleMainLooper();
        // A new request object proves that the click asked again.
        assertNotSame(asked, shadowOf(home).getLastRequestedPermission());
        drainPermissionRequests(home);

        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        // If no reason is to be shown, a refusal leads to a dialog that sends the user to the
        // app's settings page.
        home.onRequestPermissionsResult(2, permissions, denied);
        androidx.appcompat.app.AlertDialog settings = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
        Intent page = Host.next(home);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:dk.telvivo.pipcollagemaker", page.getDataString());

        Host.grantStorage();
        // Once storage is granted, the action held back since the start tap runs and the picker
        // opens.
        home.onRequestPermissionsResult(2, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Gallery.class.getName(), Host.next(home).getComponent().getClassName());
    }

    @Test
    public void extractionWithAWrongPasswordNeverReportsFinished() throws Exception {
        HomeActivity home = Host.open(HomeActivity.class, null);
        // The array lets the anonymous callback set a flag the test can read.
        final boolean[] finished = {false};
        final AssetExtractTask task = new AssetExtractTask(home, "Photo.zip", "wrong", new AssetExtractTask.ExtractCallback() {
            @Override
            public void onExtractionFinished() {
                finished[0] = true;
            }
        });
        task.execute();
        // An AsyncTask reports FINISHED only after its end step runs on the main looper, which
        // waitFor keeps idling.
        Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // A wrong password must neither call back nor mark the assets as extracted.
        assertFalse(finished[0]);
        assertFalse(AppPrefs.isAssetsExtracted());
    }

    /** Takes the system's permission prompts off the started screens; fails on anything else. */
    private static void drainPermissionRequests(HomeActivity home) {
        // Host.next removes each intent it returns, so the loop ends once the queue is empty.
        for (Intent next; (next = Host.next(home)) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        }
    }
}
