/*
 * Lets the user pick a filter for a photo that arrives through the static effectBitmap field, and
 * hands the result back through the same field. initViews moves the incoming bitmap into
 * sourceBitmap and shows a mutable copy. setupEffectList then builds one thumbnail per filter in a
 * horizontal list. Picking a thumbnail runs applyEffect in the background, which filters a fresh
 * copy of sourceBitmap, so effects never stack. The finish button returns RESULT_OK. Back leaves
 * without that result, though effectBitmap may already hold a filtered image.
 */
package dk.telvivo.pipcollagemaker.pages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zomato.photofilters.FilterPack;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.utils.ThumbnailItem;
import com.zomato.photofilters.utils.ThumbnailsManager;

import dk.telvivo.pipcollagemaker.R;
import dk.telvivo.pipcollagemaker.custom.CustomViewPhoto;
import dk.telvivo.pipcollagemaker.extra.ImageUtils;

import java.util.ArrayList;

public class SetPhotoEffectActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Must be set before this activity starts, since initViews reads it as the input photo;
     * afterwards it holds the current filtered copy.
     */
    public static Bitmap effectBitmap;
    /**
     * The unfiltered original that every effect is applied to.
     */
    public static Bitmap sourceBitmap;
    private Context context;
    ArrayList<ThumbnailItem> effectItems;
    RecyclerView effectList;
    ImageView backButton;
    ImageView finishButton;
    FrameLayout flPhotoMain;
    CustomViewPhoto mEffect;
    int photoSize;
    int screenWidth;

    // Native library used by the photo filters.
    static {
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Reads the selection from the list's tag, which must hold a numeric string before any item
     * binds, or parseInt throws.
     */
    private class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {
        private EffectAdapter() {
        }

        @Override
        public int getItemCount() {
            return SetPhotoEffectActivity.this.effectItems.size();
        }

        @Override
        public void onBindViewHolder(EffectViewHolder effectViewHolder, final int i) {
            effectViewHolder.ivFrame.setImageBitmap(SetPhotoEffectActivity.this.effectItems.get(i).image);
            // The list's tag holds the index of the selected effect.
            if (Integer.parseInt(SetPhotoEffectActivity.this.effectList.getTag().toString()) == i) {
                // The selected item gets a black border card; every other item gets color_3.
                effectViewHolder.cvFrameBorder.setCardBackgroundColor(SetPhotoEffectActivity.this.context.getResources().getColor(R.color.black));
            } else {
                effectViewHolder.cvFrameBorder.setCardBackgroundColor(SetPhotoEffectActivity.this.context.getResources().getColor(R.color.color_3));
            }
            effectViewHolder.llMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the already selected item does nothing. Otherwise the tag is updated
                    // before notifyDataSetChanged, so the rebind highlights the new item. For
                    // example, tapping item 3 while item 0 is selected moves the black border to
                    // item 3 and filters the photo with filter 3.
                    if (Integer.parseInt(SetPhotoEffectActivity.this.effectList.getTag().toString()) != i) {
                        SetPhotoEffectActivity.this.effectList.setTag("" + i);
                        SetPhotoEffectActivity.this.applyEffect(i);
                        EffectAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new EffectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pip_photo, null));
        }

        class EffectViewHolder extends RecyclerView.ViewHolder {
            CardView cvFrameBorder;
            ImageView ivFrame;
            LinearLayout llMain;

            EffectViewHolder(View view) {
                super(view);
                this.llMain = view.findViewById(R.id.llMainPhoto);
                this.cvFrameBorder = view.findViewById(R.id.cvFrameBorderPhoto);
                this.ivFrame = view.findViewById(R.id.ivFramePhoto);
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, filters on a background thread, then shows the
     * result on the main thread.
     */
    @SuppressLint({"StaticFieldLeak"})
    private void applyEffect(final int i) {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog pDialog = null;

            @Override
            protected Bitmap doInBackground(Void... voidArr) {
                // Each run starts from a fresh copy of sourceBitmap, so switching filters replaces
                // the previous effect instead of layering on top of it.
                SetPhotoEffectActivity.effectBitmap = SetPhotoEffectActivity.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                return SetPhotoEffectActivity.this.effectItems.get(i).filter.processFilter(SetPhotoEffectActivity.effectBitmap);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                this.pDialog.dismiss();
                // The view is given effectBitmap, the copy that was passed to processFilter.
                SetPhotoEffectActivity.this.mEffect.setImageBitmap(SetPhotoEffectActivity.effectBitmap);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                this.pDialog = new ProgressDialog(SetPhotoEffectActivity.this.context);
                this.pDialog.setMessage("Applying");
                this.pDialog.setCancelable(false);
                this.pDialog.show();
            }
        }.execute(new Void[0]);
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == SetPhotoEffectActivity.this.backButton.getId()) {
                    SetPhotoEffectActivity.this.onBackPressed();
                } else if (view.getId() == SetPhotoEffectActivity.this.finishButton.getId()) {
                    // RESULT_OK tells the caller to read effectBitmap.
                    SetPhotoEffectActivity.this.setResult(RESULT_OK);
                    SetPhotoEffectActivity.this.finish();
                }
            }
        };
    }

    private void initViews() {
        this.context = this;
        this.backButton = findViewById(R.id.imgPrevious);
        this.finishButton = findViewById(R.id.imgFinish);
        this.flPhotoMain = findViewById(R.id.flMain);
        this.mEffect = findViewById(R.id.imgEffectPhoto);
        this.effectList = findViewById(R.id.rcEffectPhoto);
        this.backButton.setOnClickListener(createClickListener());
        this.finishButton.setOnClickListener(createClickListener());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.photoSize = this.screenWidth;
        // The photo frame is a square as wide as the screen, for example 1080 x 1080 on a 1080 px
        // wide display.
        this.flPhotoMain.setLayoutParams(new LinearLayout.LayoutParams(this.photoSize, this.photoSize));
        // The incoming bitmap becomes sourceBitmap and effectBitmap is replaced by a mutable copy,
        // so filters never touch the original.
        sourceBitmap = effectBitmap;
        effectBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.mEffect.setImageBitmap(effectBitmap);
        // Must follow the assignments above, because the thumbnails are scaled from effectBitmap.
        setupEffectList();
    }

    // Builds one thumbnail per available filter from a scaled copy of the photo.
    private void setupEffectList() {
        // Posting to a Handler created on the main thread defers thumbnail building until after
        // onCreate returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Every thumbnail shares this one scaled bitmap. Both target sides equal the
                // screen width, because photoSize was set to screenWidth.
                Bitmap scaleToFill = ImageUtils.scaleToFill(SetPhotoEffectActivity.effectBitmap, SetPhotoEffectActivity.this.screenWidth, SetPhotoEffectActivity.this.photoSize);
                // The thumbnail manager is cleared before adding, so entries from an earlier visit
                // are not carried over.
                ThumbnailsManager.clearThumbs();
                for (Filter filter : FilterPack.getFilterPack(SetPhotoEffectActivity.this.getApplicationContext())) {
                    ThumbnailItem thumbnailItem = new ThumbnailItem();
                    thumbnailItem.image = scaleToFill;
                    thumbnailItem.filter = filter;
                    ThumbnailsManager.addThumb(thumbnailItem);
                }
                // effectItems stays null until this line runs, so the adapter, which reads its
                // size, is attached only afterwards.
                SetPhotoEffectActivity.this.effectItems = (ArrayList) ThumbnailsManager.processThumbs(SetPhotoEffectActivity.this.context);
                SetPhotoEffectActivity.this.effectList.setLayoutManager(new LinearLayoutManager(SetPhotoEffectActivity.this.context, LinearLayoutManager.HORIZONTAL, false));
                SetPhotoEffectActivity.this.effectList.setAdapter(new EffectAdapter());
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_photo_effect);
        initViews();
    }
}
