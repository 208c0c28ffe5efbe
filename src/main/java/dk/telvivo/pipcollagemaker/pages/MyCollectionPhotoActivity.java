/*
 * Shows each jpeg or png in the app-named folder on external storage as a two-column grid, newest
 * name first, with view, share and delete actions for each image. Each onStart runs
 * LoadCollectionTask, which shows a blocking progress dialog, lists the folder off the main
 * thread, then installs the sorted paths and a new CollectionAdapter. Deleting removes the file
 * and its media store row and then calls onStart again, so the same task rebuilds the grid from
 * disk.
 */
package dk.telvivo.pipcollagemaker.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import dk.telvivo.pipcollagemaker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MyCollectionPhotoActivity extends AppCompatActivity {

    private Context context;
    /**
     * Replaced on each completed scan; the adapter reads it by position for binding and for
     * clicks.
     */
    private ArrayList<String> photoPaths;

    ImageView previousButton;
    private RecyclerView collectionRecycler;
    private TextView noFoundText;

    private void initViews() {
        context = this;

        previousButton = findViewById(R.id.imgPrevious);

        collectionRecycler = findViewById(R.id.rcMyCollection);
        noFoundText = findViewById(R.id.txtNoFound);

        previousButton.setOnClickListener(createBackClickListener());
    }

    /**
     * The back arrow only calls onBackPressed, which this class does not override, so the screen
     * closes.
     */
    private OnClickListener createBackClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == previousButton) {
                    onBackPressed();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection_photo);

        // Ads load before initViews, and initViews has to run before onStart, whose task reads
        // context.
        MobileAds.initialize(this, getString(R.string.DK_App_Id));
        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rescans on every start, so images saved elsewhere, or removed by a delete, show on
        // return.
        new LoadCollectionTask().execute();
    }

    class LoadCollectionTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<String> foundPaths = new ArrayList<String>();
        /**
         * Stays null when the activity is finishing; onPostExecute checks for that before
         * dismissing.
         */
        ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/"
                    + MyCollectionPhotoActivity.this.getResources().getString(R.string.app_name);

            File f = new File(path);

            // The same scan as the home screen: a missing folder or a null listing gives an empty
            // grid, and only names ending in jpeg or png, case-sensitive, are kept.
            if (f.exists()) {
                String[] files = f.list();

                for (int i = 0; files != null && i < files.length; i++) {
                    File file = new File(f.getPath() + "/"
                            + files[i]);

                    if (file.getName().endsWith("jpeg") || file.getName().endsWith("png")) {
                        foundPaths.add(file.getPath());
                    }
                }
            }
            // Always true; onPostExecute ignores the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed first so the dialog never outlives the load, even when the list turns out
            // empty.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The new list reaches the adapter here, on the main thread, never while it is filled.
            photoPaths = foundPaths;
            // Saved names carry their time in ms, so name order is age order.
            Collections.sort(photoPaths);
            Collections.reverse(photoPaths);

            // Two columns; a fresh manager and adapter replace the old ones on each scan.
            collectionRecycler.setLayoutManager(new GridLayoutManager(context, 2));
            collectionRecycler.setAdapter(new CollectionAdapter());

            if (photoPaths.size() > 0) {
                collectionRecycler.setVisibility(View.VISIBLE);
                noFoundText.setVisibility(View.GONE);
            } else {
                collectionRecycler.setVisibility(View.GONE);
                noFoundText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // No dialog is shown for a finishing activity; the scan still runs.
            if (!((Activity) context).isFinishing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait");
                // Not cancelable, so the user waits until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    private class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {
        ImageLoader imageLoader;

        int thumbnailSize;

        CollectionAdapter() {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Screen width less 6 px, and each cell takes half of it. Example: a screen 1080 px
            // wide gives 1074 and so 537 px squares; 1081 gives 1075, and integer division again
            // gives 537.
            thumbnailSize = dm.widthPixels - 6;

            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options.cacheInMemory(true);
            options.cacheOnDisk(true);
            options.bitmapConfig(Bitmap.Config.RGB_565);
            // Same singleton setup as the home strip, but with a 400 ms fade-in.
            options.displayer(new FadeInBitmapDisplayer(400));
            DisplayImageOptions defaultOptions = options.build();

            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
            config.memoryCache(new WeakMemoryCache());
            config.defaultDisplayImageOptions(defaultOptions);

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config.build());
        }

        /**
         * Removes the file's row from the external files table. The canonical path is tried first,
         * with the absolute path as the fallback when resolving fails; if no row matched and the
         * two paths differ, as when the path passes through a symbolic link, the absolute path is
         * tried as well. The path is passed as a bound ? argument, so its characters need no
         * escaping.
         */
        private void deleteFileFromMediaStore(final ContentResolver contentResolver, final File file) {
            String canonicalPath;
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                canonicalPath = file.getAbsolutePath();
            }
            final Uri uri = MediaStore.Files.getContentUri("external");
            final int result = contentResolver.delete(uri,
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
            if (result == 0) {
                final String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    contentResolver.delete(uri,
                            MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                }
            }
        }

        private void confirmDeletePhoto(final String path) {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setMessage("Are you sure to delete?");

            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A file that is already gone skips deletion but is still reported as Deleted
                    // and triggers a reload.
                    final File file = new File(path);
                    if (file.exists()) {
                        // The file is removed first and then its media store row, so other
                        // galleries stop listing it. A file that stays keeps its row and item.
                        if (!file.delete()) {
                            Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        deleteFileFromMediaStore(getApplicationContext().getContentResolver(), file);
                    }

                    Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
                    // Calls onStart directly to rerun LoadCollectionTask, which rebuilds the
                    // adapter without the deleted path.
                    onStart();
                }
            });

            // A null listener on No just closes the dialog.
            adb.setNegativeButton("No", null);
            adb.show();
        }

        @Override
        public int getItemCount() {
            return photoPaths.size();
        }

        @Override
        public void onBindViewHolder(CollectionViewHolder holder, final int position) {
            String imagePath = Uri.parse("file://" + photoPaths.get(position)).toString();
            imageLoader.displayImage(imagePath, holder.photoImage);

            holder.bottomBar.setVisibility(View.VISIBLE);

            // Square cells of half thumbnailSize, so two fit across the grid's two columns.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbnailSize / 2, thumbnailSize / 2);
            holder.photoImage.setLayoutParams(params);

            holder.photoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MyViewPhotoActivity.class);
                    intent.putExtra("imagePath", photoPaths.get(position));
                    startActivity(intent);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_text).replace("%p", getPackageName()));
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoPaths.get(position))));
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                }
            });

            // The path is read at click time for the bound position and passed to the dialog as a
            // string, so the dialog keeps it even after photoPaths is replaced.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeletePhoto(photoPaths.get(position));
                }
            });
        }

        @Override
        public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the grid supplies default layout params and the size
            // set on each bind decides the cell size.
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_photo, null);
            return new CollectionViewHolder(v1);
        }

        /**
         * Holds the item_my_photo views, including the delete button and bottom bar that the home
         * strip does not use.
         */
        class CollectionViewHolder extends RecyclerView.ViewHolder {
            LinearLayout photoContainer;
            ImageView photoImage, shareButton, deleteButton;
            LinearLayout bottomBar;

            public CollectionViewHolder(View itemView) {
                super(itemView);

                photoContainer = itemView.findViewById(R.id.llMainPhoto);
                photoImage = itemView.findViewById(R.id.ivMyPhoto);
                bottomBar = itemView.findViewById(R.id.llBottomPhoto);
                shareButton = itemView.findViewById(R.id.imgSharePhoto);
                deleteButton = itemView.findViewById(R.id.imgDeletePhoto);
            }
        }
    }
}
