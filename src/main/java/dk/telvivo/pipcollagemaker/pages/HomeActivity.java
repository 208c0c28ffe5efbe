/*
 * Runs the app's start screen: it loads a banner ad, wires three header controls and shows a
 * horizontal strip of images saved in a folder named after the app on external storage. Each
 * onStart checks the storage permission and, when it is granted, runs LoadHomePhotosTask, whose
 * onPostExecute swaps in the sorted path list and a fresh HomeAdapter. The start button opens a
 * media picker with request 101; onActivityResult then opens the editor, first extracting bundled
 * assets if AppPrefs reports they are not yet extracted. A tap made while permission is missing is
 * kept in clickedView, so onRequestPermissionsResult can carry it out after the grant.
 */
package dk.telvivo.pipcollagemaker.pages;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.collage.multiple_media_picker.Gallery;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import dk.telvivo.pipcollagemaker.R;
import dk.telvivo.pipcollagemaker.extra.AppPrefs;
import dk.telvivo.pipcollagemaker.extra.AppUtils;
import dk.telvivo.pipcollagemaker.extra.AssetExtractTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class HomeActivity extends AppCompatActivity {

    /**
     * Set in initViews and used by listeners, tasks and the adapter; onCreate calls initViews
     * before onStart reads it.
     */
    private Context context;
    /**
     * Replaced as a whole by each finished LoadHomePhotosTask; HomeAdapter reads it for its count,
     * for binding and for click targets.
     */
    private ArrayList<String> imagePaths;
    /**
     * Holds the result of the last entry seen in the latest permission callback, not a verdict
     * over all entries.
     */
    boolean permissionGranted;

    ImageView startPhotoImage, overflowImage;

    TextView viewAllText;
    RecyclerView recentRecycler;
    TextView noImageText;

    /**
     * Used when the system still allows a rationale; RE-TRY dismisses the dialog and asks for the
     * storage permission again through AppUtils.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Permission Denied");
        builder.setCancelable(true);
        builder.setMessage("Without those permission the app is unable to access photo");
        builder.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppUtils.checkOrRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
        builder.show();
    }

    private void initViews() {
        context = this;

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Points AppUtils.cacheFile at a Photo folder inside app-private storage.
        AppUtils.cacheFile = new File(HomeActivity.this.getFilesDir(), "Photo");
        // Runs in onCreate, ahead of the static AppPrefs calls made later in onActivityResult.
        new AppPrefs(context);

        startPhotoImage = findViewById(R.id.imgStartPhoto);

        overflowImage = findViewById(R.id.imgOverflow);

        viewAllText = findViewById(R.id.txtViewAll);

        recentRecycler = findViewById(R.id.rcRecentImage);
        noImageText = findViewById(R.id.txtNoImageAvailablePhoto);

        // Each control gets its own listener instance, but all of them share the same dispatch by
        // view.
        startPhotoImage.setOnClickListener(createClickListener());
        overflowImage.setOnClickListener(createClickListener());
        viewAllText.setOnClickListener(createClickListener());

    }

    private OnClickListener createClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu needs no storage access, so it is handled before the permission check
                // and leaves clickedView unchanged.
                if(v == overflowImage) {
                    showOverflowMenu();
                    return;
                }

                // Kept so onRequestPermissionsResult can finish this tap once the permission
                // dialog is answered; when checkOrRequestPermission returns false, nothing else
                // happens here.
                clickedView = v;
                if (AppUtils.checkOrRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (v.getId() == startPhotoImage.getId()) {
                        System.gc();

                        // These extras and request code 101 are repeated in
                        // onRequestPermissionsResult, so both launches must change together; 101
                        // is the code onActivityResult matches.
                        Intent intent = new Intent(context, Gallery.class);
                        intent.putExtra("title", "Select media");
                        intent.putExtra("mode", 2);
                        intent.putExtra("maxSelection", 2);
                        startActivityForResult(intent, 101);

                    } else if (v.getId() == viewAllText.getId()) {
                        System.gc();

                        startActivity(new Intent(context, MyCollectionPhotoActivity.class));
                    }
                }
            }
        };
    }
    
    /**
     * The menu is built on each tap; its items carry no ids, so onMenuItemClick tells them apart
     * by title, and these strings must match the ones compared below exactly.
     */
    private void showOverflowMenu() {
        PopupMenu popup = new PopupMenu(context, overflowImage);
        popup.getMenu().add("Share App");
        popup.getMenu().add("Rate App");
        popup.getMenu().add("Privacy Policy");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getTitle().equals("Share App")) {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    // The store link is built from getPackageName, so it follows the package the
                    // app is installed under.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Try this amazing app. Download it from here.\n" + "http://play.google.com/store/apps/details?id=" + getPackageName());
                    sharingIntent.setType("text/plain");
                    startActivity(sharingIntent);
                }
                else if(item.getTitle().equals("Rate App")) {
                    // A title-less dialog with a transparent window background, so only the
                    // popup_rate_now layout's own drawing shows; its later option is hidden and a
                    // tap outside cancels it.
                    final Dialog rateDialog = new Dialog(HomeActivity.this);
                    rateDialog.setCanceledOnTouchOutside(true);
                    rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    rateDialog.setContentView(R.layout.popup_rate_now);
                    rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    rateDialog.findViewById(R.id.txtLaterPhoto).setVisibility(View.GONE);
                    rateDialog.findViewById(R.id.txtRateUsPhoto).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            rateDialog.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + HomeActivity.this.getPackageName())));
                        }
                    });
                    rateDialog.show();
                }
                else if(item.getTitle().equals("Privacy Policy")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example")));
                }
                // Returns false for every item, including titles that match none of the branches.
                return false;
            }
        });

        popup.show();
    }

    // Handle the results from open images
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 101 is the Gallery request; cancelled picks are ignored.
        if(requestCode == 101 && resultCode == RESULT_OK) {
            // A null intent carries no picks and is dropped without any message.
            if(intent != null) {
                // Picked paths arrive under result and go to the editor under res. If assets are
                // already extracted, the editor opens at once; otherwise Photo.zip is extracted
                // with the assets_pass string, and the flag is set only in the finish callback, so
                // the editor never opens before extraction reports it is done.
                if (AppPrefs.isAssetsExtracted()) {
                    System.gc();

                    Intent newIntent = new Intent(context, EditPipPhotoActivity.class);
                    newIntent.putStringArrayListExtra("res", intent.getStringArrayListExtra("result"));
                    startActivity(newIntent);
                }
                else {
                    new AssetExtractTask(context, "Photo.zip", getString(R.string.assets_pass), new AssetExtractTask.ExtractCallback() {
                        @Override
                        public void onExtractionFinished() {
                            AppPrefs.markAssetsExtracted();

                            System.gc();

                            Intent newIntent = new Intent(context, EditPipPhotoActivity.class);
                            newIntent.putStringArrayListExtra("res", intent.getStringArrayListExtra("result"));
                            startActivity(newIntent);
                        }
                    }).execute();

                }
            }
        }
    }

    /**
     * super is not called, so back does not finish this screen here; AppUtils.showRateDialog
     * handles the press instead.
     */
    @Override
    public void onBackPressed() {
        AppUtils.showRateDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Ads are initialised before initViews; the layout has to supply adView because the lookup
        // result is used without a null check.
        MobileAds.initialize(this, getString(R.string.DK_App_Id));
        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        // Must stay in onCreate, because onStart runs next and uses context, which initViews sets.
        initViews();
    }

    // Handle permissions here
    private View clickedView;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only callbacks with request code 2 are handled; any other code does nothing after super.
        if (requestCode == 2) {
            boolean isDenied = false;
            String currentPermissionName = "";
            // With several permissions, permissionGranted ends as the last entry's result and
            // currentPermissionName as the last denied name. Example: [GRANTED, DENIED] sets
            // isDenied true and permissionGranted false, while [DENIED, GRANTED] shows a denial
            // dialog and still goes on below as granted. An empty array leaves permissionGranted
            // as it was.
            for (int i = 0; i < grantResults.length; i++) {
                permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                    currentPermissionName = permissions[i];
                }
            }

            if (isDenied) {
                // When the system will not show a rationale, as after the user chose not to be
                // asked again, AppUtils shows its dialog; otherwise the local retry dialog offers
                // another request.
                if (!shouldShowRequestPermissionRationale(currentPermissionName)) {
                    AppUtils.showPermissionDeniedDialog(context);
                } else {
                    showPermissionDeniedDialog();
                }
            }

            if (permissionGranted) {
                // A null clickedView means the request came from onStart, so the photo strip is
                // loaded instead of running a button action.
                if (clickedView == null) {
                    new LoadHomePhotosTask().execute();
                    return;
                }

                // The same launch as in the click listener, repeated because the first tap went no
                // further while permission was missing.
                if (clickedView.getId() == startPhotoImage.getId()) {
                    Intent intent = new Intent(context, Gallery.class);
                    intent.putExtra("title", "Select media");
                    intent.putExtra("mode", 2);
                    intent.putExtra("maxSelection", 2);
                    startActivityForResult(intent, 101);

                } else if (clickedView.getId() == viewAllText.getId()) {

                    System.gc();

                    startActivity(new Intent(context, MyCollectionPhotoActivity.class));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs on every return to this screen, so images saved by the editor appear without a
        // restart; without permission it only makes the request, and the grant path loads the
        // strip later.
        super.onStart();

        if (AppUtils.checkOrRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new LoadHomePhotosTask().execute();
        }
    }

    /**
     * Scans on a worker thread and hands the list to the main thread in onPostExecute; each
     * execute uses a new task instance and so a new list.
     */
    class LoadHomePhotosTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<String> foundPaths = new ArrayList<String>();

        @Override
        protected Boolean doInBackground(Void... params) {
            // The folder is the external storage root plus the app_name string; a missing folder
            // and a null listing both give an empty list.
            String path = Environment.getExternalStorageDirectory().getPath() + "/"
                    + HomeActivity.this.getResources().getString(R.string.app_name);

            File f = new File(path);

            if (f.exists()) {
                String[] files = f.list();

                for (int i = 0; files != null && i < files.length; i++) {
                    File file = new File(f.getPath() + "/"
                            + files[i]);

                    // The match is on the end of the name and is case-sensitive: a.jpeg and a.png
                    // are kept, a.jpg and a.PNG are not.
                    if (file.getName().endsWith("jpeg") || file.getName().endsWith("png")) {
                        foundPaths.add(file.getPath());
                    }
                }
            }
            // The Boolean is always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The new list reaches the adapter here, on the main thread, never while it is filled.
            imagePaths = foundPaths;
            // Saved names carry their time in ms, so name order is age order.
            Collections.sort(imagePaths);
            Collections.reverse(imagePaths);
            // A new layout manager and adapter are set on each load instead of notifying the old
            // adapter.
            recentRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            recentRecycler.setAdapter(new HomeAdapter());

            // An empty list hides the strip and shows the no-image text in its place.
            if (imagePaths.size() > 0) {
                recentRecycler.setVisibility(View.VISIBLE);
                noImageText.setVisibility(View.GONE);
            } else {
                recentRecycler.setVisibility(View.GONE);
                noImageText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds imagePaths into a horizontal strip of square thumbnails; tapping one opens
     * MyViewPhotoActivity, and its button shares the file.
     */
    private class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomePhotoViewHolder> {
        ImageLoader imageLoader;

        /**
         * Configures the process-wide ImageLoader singleton, the same instance the collection
         * screen's adapter initialises. RGB_565 uses two bytes per pixel instead of four, the weak
         * memory cache lets the collector reclaim bitmaps, and a zero-length fade shows images at
         * once.
         */
        HomeAdapter() {
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options.cacheInMemory(true);
            options.cacheOnDisk(true);
            options.bitmapConfig(Bitmap.Config.RGB_565);
            options.displayer(new FadeInBitmapDisplayer(0));
            DisplayImageOptions defaultOptions = options.build();

            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
            config.memoryCache(new WeakMemoryCache());
            config.defaultDisplayImageOptions(defaultOptions);

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config.build());
        }

        @Override
        public int getItemCount() {
            // Reads the activity field directly, so the adapter may be set only after imagePaths
            // is assigned, which is the order onPostExecute uses.
            return imagePaths.size();
        }

        @Override
        public void onBindViewHolder(HomePhotoViewHolder holder, final int position) {
            String imagePath = Uri.parse("file://" + imagePaths.get(position)).toString();
            imageLoader.displayImage(imagePath, holder.photoImage);

            holder.shareButton.setVisibility(View.VISIBLE);

            // 135 by 135 density-independent pixels with a 6 dp left margin: at density 2.0 that
            // is 270 px square with a 12 px margin, and at 1.5 the cast truncates 202.5 to 202.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (135 * AppUtils.getScreenDensity(context)), (int) (135 * AppUtils.getScreenDensity(context)));
            params.leftMargin = (int) (6 * AppUtils.getScreenDensity(context));
            holder.photoImage.setLayoutParams(params);

            // Both listeners capture the position given at bind time; that holds because each load
            // builds a new adapter over a list that no longer changes.
            holder.photoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MyViewPhotoActivity.class);
                    intent.putExtra("imagePath", imagePaths.get(position));
                    startActivity(intent);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_text).replace("%p", getPackageName()));
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePaths.get(position))));
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                }
            });
        }

        @Override
        public HomePhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so RecyclerView supplies default layout params, and the
            // size is set on each bind instead.
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_photo, null);
            return new HomePhotoViewHolder(v1);
        }

        /**
         * Uses the same item_my_photo layout as the collection screen, but takes the second share
         * button id and has no delete button.
         */
        class HomePhotoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout photoContainer;
            ImageView photoImage, shareButton;

            public HomePhotoViewHolder(View itemView) {
                super(itemView);

                photoContainer = itemView.findViewById(R.id.llMainPhoto);
                photoImage = itemView.findViewById(R.id.ivMyPhoto);
                shareButton = itemView.findViewById(R.id.imgSharePhoto2);
            }
        }
    }
}
