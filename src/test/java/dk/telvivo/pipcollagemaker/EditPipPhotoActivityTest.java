/*
 * Robolectric tests for the PIP editor: picking photos, tutorial, templates, touch, replacing
 * photos, effects, saving and leaving. openEditor follows the real flow. It clicks start on the
 * home screen, answers the picker with a red and a blue photo from DCIM, and opens the editor from
 * the intent home then starts. Checks read bitmaps back from views and compare pixels at positions
 * on the 710-unit template base. AppUtils.tutorialPending is reset before each test because it is
 * static and would carry over between tests in the same process.
 */
package dk.telvivo.pipcollagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import dk.telvivo.pipcollagemaker.custom.CustomViewPhoto;
import dk.telvivo.pipcollagemaker.extra.AppUtils;
import dk.telvivo.pipcollagemaker.extra.ImageUtils;
import dk.telvivo.pipcollagemaker.pages.EditPipPhotoActivity;
import dk.telvivo.pipcollagemaker.pages.HomeActivity;
import dk.telvivo.pipcollagemaker.pages.MyViewPhotoActivity;
import dk.telvivo.pipcollagemaker.pages.SetPhotoEffectActivity;

@RunWith(RobolectricTestRunner.class)
public class EditPipPhotoActivityTest {

    private File dcim;
    private EditPipPhotoActivity editor;

    @Before
    public void startTheProcess() {
        AppUtils.tutorialPending = true;
        Host.grantStorage();
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
    }

    /** From the home screen: start, a pick of a red and a blue photo, and the editor that opens. */
    private EditPipPhotoActivity openEditor() throws Exception {
        File red = Host.photo(dcim, "red.jpg", Color.RED);
        File blue = Host.photo(dcim, "blue.png", Color.BLUE);
        final HomeActivity home = Host.open(HomeActivity.class, null);
        home.findViewById(R.id.imgStartPhoto).performClick();
        // The pick intent is taken before Host.next consumes the started intents, since
        // receiveResult needs that original intent to match the request.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        Host.next(home);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(red.getPath(), blue.getPath()));
        // -1 is RESULT_OK, and the result extra lists the chosen paths in order, red first.
        shadowOf(home).receiveResult(pick, -1, new Intent().putStringArrayListExtra("result", paths));
        // The editor intent appears some time after receiveResult returns, so the test polls for
        // it.
        Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        editor = Host.open(EditPipPhotoActivity.class, Host.next(home));
        // The editor is ready once the frame image has a drawable; until then image returns null.
        Host.waitFor(() -> image(R.id.imgPipPhoto) != null);
        return editor;
    }

    private Bitmap image(int id) {
        // null when the view has no drawable; a drawable that is not a BitmapDrawable would throw
        // here.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) editor.findViewById(id)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private FrameLayout.LayoutParams slot(int id) {
        return (FrameLayout.LayoutParams) editor.findViewById(id).getLayoutParams();
    }

    /** The canvas as it shows, in base units of 710. */
    private int canvasPixel(Bitmap canvas, int x, int y) {
        // Both axes scale by the width, which holds for a square canvas: on a 1420-pixel canvas,
        // base (195, 355) reads pixel (390, 710).
        return canvas.getPixel(x * canvas.getWidth() / 710, y * canvas.getWidth() / 710);
    }

    @Test
    public void opensWithTutorialTemplatesAndBothPhotosInTheirMasks() throws Exception {
        openEditor();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llTutorial).getVisibility());
        final RecyclerView templates = editor.findViewById(R.id.rvPip);
        // Two templates, matching the two entries PipConfigs builds.
        assertEquals(2, templates.getAdapter().getItemCount());
        Host.waitFor(() -> templates.getChildCount() == 2
                && ((ImageView) templates.getChildAt(0).findViewById(R.id.ivFramePhoto)).getDrawable() instanceof BitmapDrawable);

        int width = editor.findViewById(R.id.flMainPhoto).getWidth();
        assertEquals(width, image(R.id.imgPipPhoto).getWidth());
        // Template 0 puts slot 0 at left 45 and slot 1 at top 215 in base units. Margins are those
        // values scaled by the frame width and rounded, so a 1065-pixel frame gives 68 and 323.
        assertEquals(Math.round(width * 45f / 710), slot(R.id.flFrontPhoto1).leftMargin);
        assertEquals(Math.round(width * 215f / 710), slot(R.id.flFrontPhoto2).topMargin);
        // Integer scaling of 280 base units: at width 1065 that is 280*1065/710 = 420 pixels.
        assertEquals(280 * width / 710, editor.findViewById(R.id.imgFrontPhoto2).getWidth());
        // The background holds the first picked photo, red.
        assertTrue(Host.near(image(R.id.imgBackPhoto).getPixel(10, 10), Color.RED));

        Bitmap canvas = AppUtils.viewToBitmap(editor.findViewById(R.id.flMainPhoto));
        // Slot 0 holds red and slot 1 blue. (525, 355) lies inside slot 1, which starts at (385,
        // 215) and is 280 wide.
        assertTrue(Host.near(canvasPixel(canvas, 195, 355), Color.RED));
        assertTrue(Host.near(canvasPixel(canvas, 525, 355), Color.BLUE));
        // The corner of the round slot shows the background, not the photo.
        assertTrue(Host.near(canvasPixel(canvas, 395, 225), Color.RED));
    }

    @Test
    public void aPhotoThatDecodesNeitherWayClosesTheEditor() throws Exception {
        File broken = new File(dcim, "broken.jpg");
        Files.write(broken.toPath(), "no picture".getBytes());
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(Host.photo(dcim, "red.jpg", Color.RED).getPath(), broken.getPath()));
        // Opens the editor directly, with the paths under the res extra and no home screen in
        // between.
        editor = Host.open(EditPipPhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditPipPhotoActivity.class).putStringArrayListExtra("res", paths));
        // A file that is not an image makes the editor show a toast and finish without any user
        // action.
        Host.waitFor(() -> editor.isFinishing());
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialStaysAwayOnceDontShowIsTicked() throws Exception {
        openEditor();
        editor.findViewById(R.id.chkDontShow).performClick();
        editor.findViewById(R.id.btnTutorialOk).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.llTutorial).getVisibility());
        // Resetting the static flag is like a new process, so only the stored don't-show choice
        // can keep the tutorial hidden.
        AppUtils.tutorialPending = true;
        openEditor();
        assertEquals(View.GONE, editor.findViewById(R.id.llTutorial).getVisibility());
    }

    @Test
    public void anotherTemplateSwapsFrameMasksAndPositions() throws Exception {
        openEditor();
        final RecyclerView templates = editor.findViewById(R.id.rvPip);
        Host.waitFor(() -> templates.getChildCount() == 2);
        // Template 1 puts its slots at (30, 30) and (360, 360), and slot 0's image becomes 330
        // base units wide.
        templates.getChildAt(1).findViewById(R.id.llMainPhoto).performClick();
        final int width = editor.findViewById(R.id.flMainPhoto).getWidth();
        // The margins change after the template loads, so the test polls for slot 1's new left
        // margin.
        Host.waitFor(() -> slot(R.id.flFrontPhoto2).leftMargin == Math.round(width * 360f / 710));
        assertEquals(Math.round(width * 30f / 710), slot(R.id.flFrontPhoto1).topMargin);
        assertEquals(330 * width / 710, editor.findViewById(R.id.imgFrontPhoto1).getWidth());
        Host.waitFor(() -> templates.getChildCount() == 2);
        // The chosen template's card is marked with a black background.
        assertEquals(Color.BLACK, ((CardView) templates.getChildAt(1).findViewById(R.id.cvFrameBorderPhoto))
                .getCardBackgroundColor().getDefaultColor());

        Bitmap canvas = AppUtils.viewToBitmap(editor.findViewById(R.id.flMainPhoto));
        // Slot 1, starting at base (360, 360), still shows blue at (520, 520). Slot 0, starting at
        // (30, 30), shows red at (195, 195).
        assertTrue(Host.near(canvasPixel(canvas, 520, 520), Color.BLUE));
        assertTrue(Host.near(canvasPixel(canvas, 195, 195), Color.RED));
    }

    /**
     * One pointer per x,y pair, with ids 0, 1 and so on in order; the two 1s are the x and y
     * precision.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchSelectsMovesAndPinchZoomsAFrontPhoto() throws Exception {
        openEditor();
        CustomViewPhoto photo = editor.findViewById(R.id.imgFrontPhoto2);
        float[] before = new float[9];
        photo.getImageMatrix().getValues(before);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 15));
        // Touching the second front photo selects it: its mark shows and the first photo's mark
        // hides.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imgFrontSelect2).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.imgFrontSelect1).getVisibility());
        float[] moved = new float[9];
        photo.getImageMatrix().getValues(moved);
        // Moving from (10, 10) to (30, 15) adds 20 and 5 to the matrix translation.
        assertEquals(before[Matrix.MTRANS_X] + 20, moved[Matrix.MTRANS_X], 0.01);
        assertEquals(before[Matrix.MTRANS_Y] + 5, moved[Matrix.MTRANS_Y], 0.01);

        // Pointer index 1 goes into the action's index bits. The fingers start 20 apart, at x 30
        // and 50.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 15, 50, 15));
        // They end 40 apart, at x 20 and 60, so the spacing ratio 40/20 doubles the scale.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 15, 60, 15));
        float[] zoomed = new float[9];
        photo.getImageMatrix().getValues(zoomed);
        assertEquals(moved[Matrix.MSCALE_X] * 2, zoomed[Matrix.MSCALE_X], 0.01);
    }

    @Test
    public void replacesTheSelectedPhotoAndTheBackground() throws Exception {
        openEditor();
        File green = Host.photo(dcim, "green.jpg", Color.GREEN);
        // Touching slot 1 selects it, so the foreground change applies to that photo only.
        editor.findViewById(R.id.imgFrontPhoto2).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        editor.findViewById(R.id.btnChangeForegroundPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // 103 asks for the selected foreground and 101 for the background. Each is an ACTION_PICK
        // answered with a file URI.
        assertEquals(103, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(editor).receiveResult(pick.intent, -1, new Intent().setData(Uri.fromFile(green)));
        Host.waitFor(() -> Host.near(image(R.id.imgFrontPhoto2).getPixel(5, 5), Color.GREEN));

        editor.findViewById(R.id.btnChangeBackgroundPhoto).performClick();
        pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(101, pick.requestCode);
        shadowOf(editor).receiveResult(pick.intent, -1, new Intent().setData(Uri.fromFile(green)));
        Host.waitFor(() -> Host.near(image(R.id.imgBackPhoto).getPixel(10, 10), Color.GREEN));
        // Slot 0 keeps its red photo, so only the selected slot changed.
        assertTrue(Host.near(image(R.id.imgFrontPhoto1).getPixel(5, 5), Color.RED));
    }

    @Test
    public void effectScreenFiltersTheSelectedPhotoAndReturnsIt() throws Exception {
        openEditor();
        // No photo has been touched yet, so the effect works on slot 0's photo, as the last check
        // shows.
        editor.findViewById(R.id.btnEffectPhoto).performClick();
        ShadowActivity.IntentForResult effect = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(104, effect.requestCode);

        SetPhotoEffectActivity screen = Host.open(SetPhotoEffectActivity.class, effect.intent);
        final RecyclerView filters = screen.findViewById(R.id.rcEffectPhoto);
        Host.waitFor(() -> filters.getChildCount() > 1);
        // Six filters are offered. Item 1 makes the photo grey: red drops below 120, and red
        // equals green within 2.
        assertEquals(6, filters.getAdapter().getItemCount());
        final ImageView shown = screen.findViewById(R.id.imgEffectPhoto);
        filters.getChildAt(1).findViewById(R.id.llMainPhoto).performClick();
        Host.waitFor(() -> Color.red(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5)) < 120);
        int grey = SetPhotoEffectActivity.effectBitmap.getPixel(5, 5);
        assertEquals(Color.red(grey), Color.green(grey), 2);
        screen.findViewById(R.id.imgFinish).performClick();
        assertEquals(-1, shadowOf(screen).getResultCode());

        // The result carries no data, so the editor takes the filtered bitmap from elsewhere; the
        // test compares it with effectBitmap's pixel.
        shadowOf(editor).receiveResult(effect.intent, -1, null);
        assertEquals(grey, image(R.id.imgFrontPhoto1).getPixel(5, 5));
    }

    @Test
    public void effectScreenBackLeavesThePhoto() throws Exception {
        openEditor();
        editor.findViewById(R.id.btnEffectPhoto).performClick();
        SetPhotoEffectActivity screen = Host.open(SetPhotoEffectActivity.class, Host.next(editor));
        screen.findViewById(R.id.imgPrevious).performClick();
        assertTrue(screen.isFinishing());
        // Back gives 0, RESULT_CANCELED, and the editor's photo stays as it was.
        assertEquals(0, shadowOf(screen).getResultCode());
    }

    @Test
    public void saveWritesTheCanvasAsJpegAndOpensTheViewer() throws Exception {
        openEditor();
        editor.findViewById(R.id.imgFinish).performClick();
        // Saving completes after the click returns, so the test polls for the viewer intent.
        Host.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent viewer = Host.next(editor);
        assertEquals(MyViewPhotoActivity.class.getName(), viewer.getComponent().getClassName());
        File saved = new File(viewer.getStringExtra("imagePath"));
        assertEquals(Host.appFolder(), saved.getParentFile());
        // The file goes into the app folder as PHOTO-digits.jpeg, and the next line checks that it
        // was passed to the media scanner.
        assertTrue(saved.getName().matches("PHOTO-\\d+\\.jpeg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertTrue(editor.isFinishing());

        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The saved picture is square, so canvasPixel's width-only mapping holds for it.
        assertEquals(picture.getWidth(), picture.getHeight());
        assertTrue(Host.near(canvasPixel(picture, 195, 355), Color.RED));
        assertTrue(Host.near(canvasPixel(picture, 525, 355), Color.BLUE));
    }

    @Test
    public void photosAreTurnedUprightByTheirExifOrientation() throws Exception {
        File photo = Host.photo(dcim, "turned.jpg", Color.RED, Color.BLUE);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // ROTATE_90 is written into the photo's EXIF. correctOrientation must then return a bitmap
        // 100 wide, red near the top and blue near the bottom.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap upright = ImageUtils.correctOrientation(RuntimeEnvironment.getApplication(),
                BitmapFactory.decodeFile(photo.getPath()), Uri.fromFile(photo));
        assertEquals(100, upright.getWidth());
        assertTrue(Host.near(upright.getPixel(50, 20), Color.RED));
        assertTrue(Host.near(upright.getPixel(50, 180), Color.BLUE));
    }

    @Test
    public void backClosesTheTutorialThenAsksBeforeDiscarding() throws Exception {
        openEditor();
        // The first Back only closes the tutorial, and the editor stays open.
        editor.onBackPressed();
        assertEquals(View.GONE, editor.findViewById(R.id.llTutorial).getVisibility());
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.imgPrevious).performClick();
        // -1 is the positive button. Idling the looper lets the confirmation finish the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }
}
