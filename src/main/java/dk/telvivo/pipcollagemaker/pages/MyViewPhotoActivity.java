/*
 * Shows a saved photo at nearly full screen width and lets the user share it to one of four apps,
 * delete it, or go back. onCreate sets up ads first and then calls initViews. initViews reads the
 * "imagePath" extra, decodes that file into a square view and gives all six buttons the same kind
 * of click listener. That listener dispatches by view id. Back goes through onBackPressed. Delete
 * opens a confirmation dialog whose Yes removes the file and its media store row. Each share
 * button builds an ACTION_SEND intent aimed at one fixed package and carrying the file's URI.
 * imagePath and interstitialAd are the state these steps share.
 */
package dk.telvivo.pipcollagemaker.pages;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import dk.telvivo.pipcollagemaker.R;

import java.io.File;
import java.io.IOException;

public class MyViewPhotoActivity extends AppCompatActivity {
    private ImageView backButton;
    private ImageView removeButton;
    private Context context;
    /**
     * Path from the "imagePath" intent extra, set in initViews; the delete action and every share
     * action read it.
     */
    private String imagePath;
    private ImageView photoView;
    private ImageView whatsappButton;
    /**
     * Created and starts loading in onCreate; onBackPressed shows it only once it has loaded.
     */
    private InterstitialAd interstitialAd;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView instagramButton;

    // Removes the deleted file's entry from the media store, trying the canonical path first.
    private void removeFromMediaStore(ContentResolver contentResolver, File file) {
        String path;
        // The canonical path resolves symlinks and relative parts, so it can differ from the path
        // the media store recorded; if resolving it fails, the absolute path is used instead.
        try {
            path = file.getCanonicalPath();
        } catch (IOException unused) {
            path = file.getAbsolutePath();
        }
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // delete returns the number of rows removed. Zero means no row matched the first path, so
        // the absolute path is tried next, but only when it differs, to avoid repeating the same
        // query. For example, an absolute path /sdcard/x.jpg whose canonical form is
        // /storage/emulated/0/x.jpg gets a second try with /sdcard/x.jpg.
        if (contentResolver.delete(contentUri, "_data=?", new String[]{path}) == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(path)) {
                contentResolver.delete(contentUri, "_data=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Uses context, so initViews must have run. "No" passes a null listener, which only dismisses
     * the dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage("Are you sure to delete?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The media store row is removed only after the file itself, and only when the
                // file existed. The toast and finish still run when it was already gone; a file
                // that could not be deleted keeps its row and the screen stays open.
                File file = new File(MyViewPhotoActivity.this.imagePath);
                if (file.exists()) {
                    if (!file.delete()) {
                        Toast.makeText(MyViewPhotoActivity.this.getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MyViewPhotoActivity.this.removeFromMediaStore(MyViewPhotoActivity.this.getApplicationContext().getContentResolver(), file);
                }
                Toast.makeText(MyViewPhotoActivity.this.getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
                MyViewPhotoActivity.this.finish();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout. It
     * also sets context, which the dialog and the share toasts use.
     */
    private void initViews() {
        // An empty VM policy allows sharing file:// URIs with other apps.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        this.context = this;
        this.backButton = findViewById(R.id.imgPrevious);
        this.removeButton = findViewById(R.id.imgRemove);
        this.photoView = findViewById(R.id.imgViwPhoto);
        this.whatsappButton = findViewById(R.id.imgW);
        this.instagramButton = findViewById(R.id.imgI);
        this.facebookButton = findViewById(R.id.imgF);
        this.twitterButton = findViewById(R.id.imgT);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The photo view is a square of screen width minus 40 px, with 20 px above and below; on a
        // 1080 px wide screen that is 1040 x 1040.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels - 40, displayMetrics.widthPixels - 40);
        layoutParams.topMargin = 20;
        layoutParams.bottomMargin = 20;
        this.photoView.setLayoutParams(layoutParams);
        // All six buttons get a listener that dispatches on view id, so each button needs a
        // distinct id in the layout.
        this.backButton.setOnClickListener(createShareClickListener());
        this.removeButton.setOnClickListener(createShareClickListener());
        this.whatsappButton.setOnClickListener(createShareClickListener());
        this.instagramButton.setOnClickListener(createShareClickListener());
        this.facebookButton.setOnClickListener(createShareClickListener());
        this.twitterButton.setOnClickListener(createShareClickListener());
        this.imagePath = getIntent().getStringExtra("imagePath");
        // The decoded bitmap is copied into a mutable ARGB_8888 bitmap before display.
        this.photoView.setImageBitmap(BitmapFactory.decodeFile(this.imagePath).copy(Bitmap.Config.ARGB_8888, true));
    }

    /**
     * Despite the name, the returned listener also handles back and delete. Ids are compared in
     * order, and a click from any other view does nothing.
     */
    private View.OnClickListener createShareClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == MyViewPhotoActivity.this.backButton.getId()) {
                    MyViewPhotoActivity.this.onBackPressed();
                } else if (view.getId() == MyViewPhotoActivity.this.removeButton.getId()) {
                    MyViewPhotoActivity.this.showDeleteDialog();
                } else if (view.getId() == MyViewPhotoActivity.this.whatsappButton.getId()) {
                    // Each share branch sets one target package, so no chooser appears. If that
                    // app is absent, startActivity throws ActivityNotFoundException and a toast
                    // asks the user to install it.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setPackage("com.whatsapp");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MyViewPhotoActivity.this.imagePath)));
                    // Every "%p" in the share_text string is replaced with this app's package
                    // name.
                    intent.putExtra(Intent.EXTRA_TEXT, MyViewPhotoActivity.this.getString(R.string.share_text).replace("%p", MyViewPhotoActivity.this.getPackageName()));
                    try {
                        MyViewPhotoActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException unused) {
                        Toast.makeText(MyViewPhotoActivity.this.context, "Please install whatsapp", Toast.LENGTH_SHORT).show();
                    }
                } else if (view.getId() == MyViewPhotoActivity.this.instagramButton.getId()) {
                    // Same steps as the branch above, with a different target package and toast
                    // text.
                    Intent intent2 = new Intent(Intent.ACTION_SEND);
                    intent2.setType("image/*");
                    intent2.setPackage("com.instagram.android");
                    intent2.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MyViewPhotoActivity.this.imagePath)));
                    intent2.putExtra(Intent.EXTRA_TEXT, MyViewPhotoActivity.this.getString(R.string.share_text).replace("%p", MyViewPhotoActivity.this.getPackageName()));
                    try {
                        MyViewPhotoActivity.this.startActivity(intent2);
                    } catch (ActivityNotFoundException unused2) {
                        Toast.makeText(MyViewPhotoActivity.this.context, "Please install instagram", Toast.LENGTH_SHORT).show();
                    }
                } else if (view.getId() == MyViewPhotoActivity.this.facebookButton.getId()) {
                    Intent intent3 = new Intent(Intent.ACTION_SEND);
                    intent3.setType("image/*");
                    intent3.setPackage("com.facebook.katana");
                    intent3.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MyViewPhotoActivity.this.imagePath)));
                    intent3.putExtra(Intent.EXTRA_TEXT, MyViewPhotoActivity.this.getString(R.string.share_text).replace("%p", MyViewPhotoActivity.this.getPackageName()));
                    try {
                        MyViewPhotoActivity.this.startActivity(intent3);
                    } catch (ActivityNotFoundException unused3) {
                        Toast.makeText(MyViewPhotoActivity.this.context, "Please install facebook", Toast.LENGTH_SHORT).show();
                    }
                } else if (view.getId() == MyViewPhotoActivity.this.twitterButton.getId()) {
                    Intent intent4 = new Intent(Intent.ACTION_SEND);
                    intent4.setType("image/*");
                    intent4.setPackage("com.twitter.android");
                    intent4.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MyViewPhotoActivity.this.imagePath)));
                    intent4.putExtra(Intent.EXTRA_TEXT, MyViewPhotoActivity.this.getString(R.string.share_text).replace("%p", MyViewPhotoActivity.this.getPackageName()));
                    try {
                        MyViewPhotoActivity.this.startActivity(intent4);
                    } catch (ActivityNotFoundException unused4) {
                        Toast.makeText(MyViewPhotoActivity.this.context, "Please install twitter", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * finish is called first, and the interstitial is then shown over the closing screen only if
     * it has finished loading; otherwise the screen just closes.
     */
    @Override
    public void onBackPressed() {
        finish();
        if (this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_my_view_photo);
        // Ads are set up before initViews, so interstitialAd already exists when the back button's
        // listener is attached and can reach onBackPressed.
        MobileAds.initialize(this, getString(R.string.DK_App_Id));
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getString(R.string.DK_Interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(adRequest);
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        initViews();
    }
}
