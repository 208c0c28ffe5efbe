/*
 * Lets the user build a picture-in-picture collage from two photos passed in the launching intent.
 * The first photo, scaled to fill a square canvas, becomes the background, and both photos are
 * shown masked inside two template slices placed over it, with the template's overlay image on
 * top. A horizontal list of template thumbnails sets selectedPipIndex, and each change reloads the
 * slice masks, slot positions and overlay for that index. Startup runs in a fixed order: views are
 * bound, the thumbnail list is built, the two photos are decoded in the background, and only then
 * are the template layers applied. Gallery picks and an effect screen replace the background or
 * the marked foreground through onActivityResult, and saving renders the canvas to a JPEG and
 * opens it in a viewer screen.
 */
package dk.telvivo.pipcollagemaker.pages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import dk.telvivo.pipcollagemaker.R;
import dk.telvivo.pipcollagemaker.custom.CustomViewPhoto;
import dk.telvivo.pipcollagemaker.extra.AppPrefs;
import dk.telvivo.pipcollagemaker.extra.AppUtils;
import dk.telvivo.pipcollagemaker.extra.ImageUtils;
import dk.telvivo.pipcollagemaker.pipconfig.PipConfigs;
import dk.telvivo.pipcollagemaker.pipmodel.PipSlot;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The decoded bitmaps and canvas sizes are plain fields shared by several AsyncTasks, which fill
 * them on background threads and apply them to views in onPostExecute.
 */
public class EditPipPhotoActivity extends AppCompatActivity {

    /**
     * Assigned at the start of bindViews; the adapter, dialogs and tasks all read it, so nothing
     * that uses it may run before bindViews.
     */
    private Context activityContext;
    /**
     * Requested once at startup and shown only after a successful save, and only if loading has
     * finished by then.
     */
    private InterstitialAd interstitialAd;

    ImageView previousButton;
    ImageView finishImage;

    /**
     * The square canvas whose rendered contents become the saved image.
     */
    FrameLayout mainPhotoLayout;
    ImageView backPhoto;
    FrameLayout frontLayoutOne;
    CustomViewPhoto frontPhotoOne;
    /**
     * The visibility of frontSelectOne is the only record of which foreground is active: the
     * effect and change-foreground actions target the first photo when it is VISIBLE and the
     * second otherwise.
     */
    ImageView frontSelectOne;
    FrameLayout frontLayoutTwo;
    CustomViewPhoto frontPhotoTwo;
    ImageView frontSelectTwo;
    /**
     * Shows the template's overlay image, scaled to the whole canvas.
     */
    ImageView pipPhoto;

    LinearLayout effectButton;
    LinearLayout changeForegroundButton;
    LinearLayout changeBackgroundButton;

    RecyclerView pipRecycler;
    /**
     * Sorted thumbnail paths; a row's position in this list is used directly as selectedPipIndex,
     * which also picks the template folder and slot set.
     */
    ArrayList<String> pipImagePaths;
    /**
     * Read from the intent extra "res"; loadSelectedPhotos reads entries 0 and 1, so at least two
     * paths are needed.
     */
    ArrayList<String> selectedPaths;
    PhotoAdapter photoAdapter;

    /**
     * Collects the template thumbnails from the cache folder, sorts them and attaches a horizontal
     * adapter to pipRecycler.
     */
    private void loadPipList() {
        pipImagePaths = new ArrayList<>();
        final String pipImageFolder = AppUtils.cacheFile + "/pip_image";
        File pipImageDir = new File(pipImageFolder);
        if (pipImageDir.exists()) {
            for (String fileName : pipImageDir.list()) {
                File pipImageFile = new File(pipImageDir.getPath() + "/" + fileName);
                // The suffix check has no dot and is case-sensitive, so "a.png" and "xjpg" match
                // but "a.PNG" does not.
                if (pipImageFile.getName().endsWith("jpg") || pipImageFile.getName().endsWith("png")) {
                    pipImagePaths.add(pipImageFile.getPath());
                }
            }
        }

        // Plain string order, so "10.png" comes before "2.png"; because positions map to template
        // indexes, this order decides which template each thumbnail loads.
        Collections.sort(pipImagePaths, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        // Created only after the list is filled, since getItemCount reads pipImagePaths directly.
        photoAdapter = new PhotoAdapter();
        pipRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pipRecycler.setAdapter(photoAdapter);
    }

    /**
     * Shows each template thumbnail, marks the selected one with a black border, and on a tap
     * switches templates by updating selectedPipIndex and calling loadPipLayers.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        ImageLoader imageLoader;
        DisplayImageOptions displayOptions;

        /**
         * Initialises the shared ImageLoader singleton; displayOptions is passed explicitly for
         * thumbnails, while cacheOptions becomes the default for calls made without options.
         */
        PhotoAdapter() {

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.resetViewBeforeLoading(true);
            builder.showImageForEmptyUri(R.mipmap.ic_launcher);
            builder.cacheInMemory(true);
            builder.showImageOnFail(R.mipmap.ic_launcher);
            builder.cacheOnDisk(true);
            // Thumbnails decode at power-of-two downscales, and RGB_565 uses 2 bytes per pixel
            // instead of the 4 of ARGB_8888, which keeps the list's memory use low.
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.delayBeforeLoading(100);
            builder.displayer(new SimpleBitmapDisplayer());
            displayOptions = builder.build();

            DisplayImageOptions.Builder cacheBuilder = new DisplayImageOptions.Builder();
            cacheBuilder.cacheInMemory(true);
            cacheBuilder.cacheOnDisk(true);
            cacheBuilder.bitmapConfig(Bitmap.Config.RGB_565);

            cacheBuilder.displayer(new FadeInBitmapDisplayer(400));

            DisplayImageOptions cacheOptions = cacheBuilder.build();

            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());

            configBuilder.memoryCache(new WeakMemoryCache());
            configBuilder.defaultDisplayImageOptions(cacheOptions);
            ImageLoaderConfiguration config = configBuilder.build();

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pip_photo, null);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
            final String imageUrl = pipImagePaths.get(position);
            final String imageUri = Uri.parse("file://" + imageUrl).toString();
            holder.photoView.setAdjustViewBounds(true);
            holder.photoView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageLoader.displayImage(imageUri, holder.photoView, displayOptions);

            // Every row is rebound after notifyDataSetChanged, so only the row at selectedPipIndex
            // ends up black and the previous choice turns white again.
            if (selectedPipIndex == position) {
                holder.borderCard.setCardBackgroundColor(activityContext.getResources().getColor(R.color.black));
            } else {
                holder.borderCard.setCardBackgroundColor(activityContext.getResources().getColor(R.color.white));
            }

            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current template returns early, so its bitmaps are not decoded a
                    // second time.
                    if (selectedPipIndex == position) return;
                    selectedPipIndex = position;
                    loadPipLayers();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return pipImagePaths.size();
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout mainLayout;
            CardView borderCard;
            ImageView photoView;

            PhotoViewHolder(View itemView) {
                super(itemView);
                mainLayout = itemView.findViewById(R.id.llMainPhoto);
                borderCard = itemView.findViewById(R.id.cvFrameBorderPhoto);
                photoView = itemView.findViewById(R.id.ivFramePhoto);
            }
        }
    }

    LinearLayout tutorialLayout;
    ImageView tutorialImage;
    CheckBox dontShowCheck;
    Button tutorialOkButton;

    /**
     * Must run right after setContentView: it sets activityContext, finds every view, sizes the
     * canvas and starts the two loads that later call loadPipLayers.
     */
    private void bindViews() {
        activityContext = this;

        MobileAds.initialize(this, getString(R.string.DK_App_Id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.DK_Interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        previousButton = findViewById(R.id.imgPrevious);
        finishImage = findViewById(R.id.imgFinish);

        mainPhotoLayout = findViewById(R.id.flMainPhoto);
        backPhoto = findViewById(R.id.imgBackPhoto);
        frontLayoutOne = findViewById(R.id.flFrontPhoto1);
        frontPhotoOne = findViewById(R.id.imgFrontPhoto1);
        frontSelectOne = findViewById(R.id.imgFrontSelect1);
        frontLayoutTwo = findViewById(R.id.flFrontPhoto2);
        frontPhotoTwo = findViewById(R.id.imgFrontPhoto2);
        frontSelectTwo = findViewById(R.id.imgFrontSelect2);
        pipPhoto = findViewById(R.id.imgPipPhoto);

        effectButton = findViewById(R.id.btnEffectPhoto);
        changeForegroundButton = findViewById(R.id.btnChangeForegroundPhoto);
        changeBackgroundButton = findViewById(R.id.btnChangeBackgroundPhoto);

        pipRecycler = findViewById(R.id.rvPip);

        // Each call returns a new listener, but all of them dispatch on the clicked view's id, so
        // any control can share the same logic.
        previousButton.setOnClickListener(createClickListener());
        finishImage.setOnClickListener(createClickListener());

        effectButton.setOnClickListener(createClickListener());
        changeForegroundButton.setOnClickListener(createClickListener());
        changeBackgroundButton.setOnClickListener(createClickListener());

        tutorialImage = findViewById(R.id.imgTutorial);
        tutorialLayout = findViewById(R.id.llTutorial);
        dontShowCheck = findViewById(R.id.chkDontShow);

        tutorialOkButton = findViewById(R.id.btnTutorialOk);
        tutorialOkButton.setOnClickListener(createClickListener());

        // The tutorial appears only when the in-memory flag is set and the stored preference still
        // allows it.
        if (AppUtils.tutorialPending) {
            if (AppPrefs.isDisplayTutorial()) {
                try {
                    final GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.gif_tutorial);
                    tutorialImage.setImageDrawable(gifFromResource);
                    tutorialLayout.setVisibility(View.VISIBLE);
                    gifFromResource.start();

                    // Stops the GIF after one full duration, so it plays once instead of looping.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gifFromResource.stop();
                        }
                    }, gifFromResource.getDuration());

                    // Cleared once shown, so later openings skip the tutorial while the flag stays
                    // false.
                    AppUtils.tutorialPending = false;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        selectedPaths = getIntent().getStringArrayListExtra("res");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // The canvas is forced square at the screen width; a 1080x1920 display gives a 1080x1080
        // canvas.
        screenHeight = screenWidth;

        // Template sizes and slot positions are given for a 710x710 base
        baseWidth = 710;
        baseHeight = 710;

        canvasWidth = screenWidth;
        canvasHeight = screenHeight;

        // Sizes mainPhotoLayout to that square, so the saved capture has the same dimensions.
        LinearLayout.LayoutParams relparams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        mainPhotoLayout.setLayoutParams(relparams);

        // The list comes first because its taps call loadPipLayers, which needs the photos that
        // loadSelectedPhotos decodes.
        loadPipList();
        loadSelectedPhotos();

        // Touching a foreground moves the selection marker to it; returning false leaves the event
        // unconsumed, so CustomViewPhoto still handles the touch itself.
        View.OnTouchListener frontPhotoTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == frontPhotoOne) {
                    frontSelectOne.setVisibility(View.VISIBLE);
                    frontSelectTwo.setVisibility(View.GONE);
                } else if (v == frontPhotoTwo) {
                    frontSelectOne.setVisibility(View.GONE);
                    frontSelectTwo.setVisibility(View.VISIBLE);
                }
                return false;
            }
        };

        frontPhotoOne.setOnTouchListener(frontPhotoTouch);
        frontPhotoTwo.setOnTouchListener(frontPhotoTouch);
    }

    /**
     * Background and the two foreground photos, written by the loading tasks and onActivityResult
     * and read by loadPipLayers and the effect button.
     */
    Bitmap backBitmap;
    Bitmap foreBitmapOne;
    Bitmap foreBitmapTwo;

    int screenWidth;
    int screenHeight;
    int canvasWidth;
    int canvasHeight;

    int baseWidth;
    int baseHeight;
    /**
     * Starts at 0, so the first template is applied when the photos finish loading.
     */
    int selectedPipIndex = 0;

    /**
     * Passed to the background helper each time a background is applied.
     */
    int borderSize = 4;

    @SuppressLint("StaticFieldLeak")
    private void loadPipLayers() {
        new AsyncTask<Void, Void, Void>() {
            Bitmap pipBitmap;
            Bitmap sliceOneBitmap;
            Bitmap sliceTwoBitmap;

            @Override
            protected Void doInBackground(Void... voids) {

                // Each template lives in its own folder, pip/pip<index>, holding pimg.png as the
                // overlay and s1.png and s2.png as the slice masks.
                pipBitmap = BitmapFactory.decodeFile(AppUtils.cacheFile + "/pip/pip" + selectedPipIndex + "/pimg.png");
                pipBitmap = Bitmap.createScaledBitmap(pipBitmap, canvasWidth, canvasHeight, false);

                sliceOneBitmap = BitmapFactory.decodeFile(AppUtils.cacheFile + "/pip/pip" + selectedPipIndex + "/s1.png");
                // Slices keep their size relative to the 710 base: a 355-pixel-wide slice on a
                // 1080 canvas becomes 355*1080/710 = 540 pixels, with integer division truncating
                // any remainder.
                sliceOneBitmap = Bitmap.createScaledBitmap(sliceOneBitmap, sliceOneBitmap.getWidth() * canvasWidth / baseWidth, sliceOneBitmap.getHeight() * canvasHeight / baseHeight, false);

                sliceTwoBitmap = BitmapFactory.decodeFile(AppUtils.cacheFile + "/pip/pip" + selectedPipIndex + "/s2.png");
                sliceTwoBitmap = Bitmap.createScaledBitmap(sliceTwoBitmap, sliceTwoBitmap.getWidth() * canvasWidth / baseWidth, sliceTwoBitmap.getHeight() * canvasHeight / baseHeight, false);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                PipConfigs pipConfigs = new PipConfigs();
                // The slot map is keyed 0 and 1, one entry per foreground frame, in the same order
                // as s1 and s2.
                HashMap<Integer, PipSlot> pipSlots = pipConfigs.slotsByPip.get(selectedPipIndex);

                // backBitmap and backPhoto are passed to the helper together with 300f and
                // borderSize; onActivityResult repeats the same three calls when a new background
                // is picked.
                c.c.a.a_2 backRequestManager = c.c.a.a_2.a(activityContext);
                backRequestManager.a(300f);
                backRequestManager.a(borderSize);
                backRequestManager.a(backBitmap, backPhoto);

                PipSlot pipSlot = pipSlots.get(0);
                // Each frame takes its slice's scaled size and is offset by the slot's base
                // position scaled to the canvas; a slot left of 100 on a 1080 canvas gives a
                // margin of 1080*100/710, about 152.
                FrameLayout.LayoutParams paramsOne = new FrameLayout.LayoutParams(sliceOneBitmap.getWidth(), sliceOneBitmap.getHeight());
                paramsOne.leftMargin = Math.round(canvasWidth * pipSlot.left / baseWidth);
                paramsOne.topMargin = Math.round(canvasHeight * pipSlot.top / baseHeight);
                frontLayoutOne.setLayoutParams(paramsOne);
                // The mask is set before the photo, so the photo is drawn through the shape of the
                // new slice.
                frontPhotoOne.setMask(sliceOneBitmap);
                frontPhotoOne.setImageBitmap(foreBitmapOne);
                frontPhotoOne.invalidate();

                pipSlot = pipSlots.get(1);
                FrameLayout.LayoutParams paramsTwo = new FrameLayout.LayoutParams(sliceTwoBitmap.getWidth(), sliceTwoBitmap.getHeight());
                paramsTwo.leftMargin = Math.round(canvasWidth * pipSlot.left / baseWidth);
                paramsTwo.topMargin = Math.round(canvasHeight * pipSlot.top / baseHeight);
                frontLayoutTwo.setLayoutParams(paramsTwo);
                frontPhotoTwo.setMask(sliceTwoBitmap);
                frontPhotoTwo.setImageBitmap(foreBitmapTwo);
                frontPhotoTwo.invalidate();

                pipPhoto.setImageBitmap(pipBitmap);

                // After each template change the first foreground is marked as the active one.
                frontSelectOne.setVisibility(View.VISIBLE);
                frontSelectTwo.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * One dispatcher for every button in the screen, chosen by comparing view ids.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == previousButton.getId()) {
                    onBackPressed();
                } else if (v.getId() == finishImage.getId()) {
                    saveCollage();
                } else if (v.getId() == effectButton.getId()) {
                    // The bitmap travels to the effect screen through a static field, and the
                    // request code (104 for the first photo, 105 for the second) tells
                    // onActivityResult which foreground gets the result.
                    Intent intent = new Intent(activityContext, SetPhotoEffectActivity.class);
                    int effectId;
                    Bitmap effectBitmap;

                    if (frontSelectOne.getVisibility() == View.VISIBLE) {
                        effectId = 104;
                        effectBitmap = foreBitmapOne;
                    } else {
                        effectId = 105;
                        effectBitmap = foreBitmapTwo;
                    }
                    SetPhotoEffectActivity.effectBitmap = effectBitmap;
                    startActivityForResult(intent, effectId);
                } else if (v.getId() == changeForegroundButton.getId()) {
                    // Request code 102 replaces the first foreground and 103 the second, chosen by
                    // the selection marker.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    if (frontSelectOne.getVisibility() == View.VISIBLE) {
                        startActivityForResult(intent, 102);
                    } else {
                        startActivityForResult(intent, 103);
                    }
                } else if (v.getId() == changeBackgroundButton.getId()) {
                    // Request code 101 replaces the background.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 101);
                } else if (v.getId() == tutorialOkButton.getId()) {
                    // The stored preference is the opposite of the checkbox, so ticking "don't
                    // show" stops the tutorial from appearing next time.
                    boolean isChecked = dontShowCheck.isChecked();
                    AppPrefs.setDisplayTutorial(!isChecked);
                    tutorialLayout.setVisibility(View.GONE);
                }
            }
        };
    }

    @SuppressLint("StaticFieldLeak")
    private void loadSelectedPhotos() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            Bitmap bitmap;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EditPipPhotoActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                File selectedOne = new File(selectedPaths.get(0));
                File selectedTwo = new File(selectedPaths.get(1));

                try {
                    // A full decode is tried first; on any exception or out-of-memory error the
                    // photo is decoded again with inSampleSize 8, so a 4000x3000 image comes back
                    // as 500x375.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(selectedOne));
                } catch (Exception | OutOfMemoryError e) {
                    // Fall back to a downsampled decode
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        bitmap = ImageUtils.decodeUri(getContentResolver(), Uri.fromFile(selectedOne), options);
                    } catch (Exception e1) {
                        bitmap = null;
                    }
                }
                // Returning while bitmap is null is the failure signal that onPostExecute checks;
                // when the first photo fails, the second is never read.
                if (bitmap == null) return null;

                try {
                    bitmap = ImageUtils.correctOrientation(EditPipPhotoActivity.this, bitmap, Uri.fromFile(selectedOne));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A mutable copy is stored, so later edits to the foreground do not touch the
                // decoded original.
                foreBitmapOne = bitmap.copy(bitmap.getConfig(), true);

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(selectedTwo));
                } catch (Exception | OutOfMemoryError e) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        bitmap = ImageUtils.decodeUri(getContentResolver(), Uri.fromFile(selectedTwo), options);
                    } catch (Exception e1) {
                        bitmap = null;
                    }
                }
                if (bitmap == null) return null;

                try {
                    bitmap = ImageUtils.correctOrientation(EditPipPhotoActivity.this, bitmap, Uri.fromFile(selectedTwo));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                foreBitmapTwo = bitmap.copy(bitmap.getConfig(), true);

                // The background is the first photo scaled to fill the whole square canvas.
                backBitmap = ImageUtils.scaleToFill(foreBitmapOne, canvasWidth, canvasHeight);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A photo that decodes neither way leaves nothing to edit, so the screen closes.
                if (bitmap == null) {
                    progressDialog.dismiss();
                    Toast.makeText(EditPipPhotoActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Layers are applied only after both foregrounds and the background exist, because
                // loadPipLayers puts them into the views.
                loadPipLayers();
                progressDialog.dismiss();
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void saveCollage() {
        new AsyncTask<Void, Void, File>() {
            ProgressDialog progressDialog;
            Bitmap resBitmap;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(activityContext);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The selection markers are hidden before the capture, so they do not appear in
                // the saved image.
                frontSelectOne.setVisibility(View.GONE);
                frontSelectTwo.setVisibility(View.GONE);

                // The capture happens in onPreExecute because views may only be drawn on the main
                // thread.
                resBitmap = AppUtils.viewToBitmap(mainPhotoLayout);
            }

            @Override
            protected File doInBackground(Void... voids) {
                // The output folder sits under external storage and is named after the app; mkdir
                // creates only that one level.
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));
                if (!dir.exists()) {
                    dir.mkdir();
                }

                // A millisecond timestamp makes each name distinct, for example
                // PHOTO-1700000000000.jpeg.
                String name = "PHOTO-" + System.currentTimeMillis() + ".jpeg";
                File myImage = new File(dir, name);

                try {
                    myImage.createNewFile();
                    FileOutputStream fos = new FileOutputStream(myImage);
                    try {
                        // JPEG quality 50 on the 0 to 100 scale trades image detail for a smaller
                        // file.
                        resBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // Asks the media scanner to index the new file, so gallery apps can list it.
                    MediaScannerConnection.scanFile(activityContext, new String[]{
                            myImage.getAbsolutePath()
                    }, new String[]{
                            "image/jpeg"
                    }, null);

                    return myImage;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null result makes onPostExecute show "Try again" and keeps the user on the
                // editor.
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                progressDialog.dismiss();
                // On success the viewer gets the file path as "imagePath" and this screen finishes
                // before the ad is shown.
                if (file != null) {
                    System.gc();
                    Intent intent = new Intent(activityContext, MyViewPhotoActivity.class);
                    intent.putExtra("imagePath", file.getPath());
                    startActivity(intent);
                    EditPipPhotoActivity.this.finish();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                } else {
                    Toast.makeText(activityContext, "Try again", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode == RESULT_OK) {
            // The effect screen returns its result through the same static field the bitmap was
            // sent in, so no decoding is needed.
            if (requestCode == 104) {
                foreBitmapOne = SetPhotoEffectActivity.effectBitmap;
                frontPhotoOne.setImageBitmap(SetPhotoEffectActivity.effectBitmap);
                return;
            } else if (requestCode == 105) {
                foreBitmapTwo = SetPhotoEffectActivity.effectBitmap;
                frontPhotoTwo.setImageBitmap(SetPhotoEffectActivity.effectBitmap);
                return;
            }
            new AsyncTask<Void, Void, Void>() {

                ProgressDialog progressDialog;
                Uri imageUri;
                Bitmap bitmap;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // The picked image's URI is read before the background work starts, on the
                    // main thread.
                    imageUri = data.getData();

                    progressDialog = new ProgressDialog(EditPipPhotoActivity.this);
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } catch (Exception | OutOfMemoryError e) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 8;
                            bitmap = ImageUtils.decodeUri(getContentResolver(), imageUri, options);
                        } catch (Exception e1) {
                            bitmap = null;
                        }
                    }

                    // Orientation is corrected only when the URI resolves to a real file path.
                    if (ImageUtils.getRealPathFromUri(EditPipPhotoActivity.this, imageUri) != null) {
                        try {
                            bitmap = ImageUtils.correctOrientation(EditPipPhotoActivity.this, bitmap, imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    progressDialog.dismiss();
                    if (bitmap == null) {
                        Toast.makeText(EditPipPhotoActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                    } else {
                        // Copied into a mutable bitmap before use, the same as the startup photos.
                        bitmap = bitmap.copy(bitmap.getConfig(), true);
                        if (requestCode == 101) {
                            // A new background is rescaled to fill the canvas and applied with the
                            // same helper calls loadPipLayers uses.
                            backBitmap = ImageUtils.scaleToFill(bitmap, canvasWidth, canvasHeight);
                            c.c.a.a_2 backRequestManager = c.c.a.a_2.a(activityContext);
                            backRequestManager.a(300f);
                            backRequestManager.a(borderSize);
                            backRequestManager.a(backBitmap, backPhoto);
                        } else if (requestCode == 102) {
                            foreBitmapOne = bitmap;
                            frontPhotoOne.setBitmap(foreBitmapOne);
                        } else if (requestCode == 103) {
                            foreBitmapTwo = bitmap;
                            frontPhotoTwo.setBitmap(foreBitmapTwo);
                        }
                    }
                }
            }.execute();

        }
    }

    @Override
    public void onBackPressed() {

        if (tutorialLayout.getVisibility() == View.VISIBLE) {
            tutorialLayout.setVisibility(View.GONE);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage("Are you sure to discard changes?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EditPipPhotoActivity.this.finish();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pip_photo);
        bindViews();
    }
}
