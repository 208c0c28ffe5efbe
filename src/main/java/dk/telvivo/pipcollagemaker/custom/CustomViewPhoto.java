/*
 * Shows a photo through an ImageView whose image matrix this code owns. The photo is fitted once,
 * then one finger moves it and two fingers pinch-zoom it, each change going into photoMatrix and
 * back out through setImageMatrix. With a mask set, the view measures to the mask's size and the
 * photo is scaled to cover it. onDraw then keeps only the photo pixels under the mask's opaque
 * parts. needsFit lets that first fit happen whichever arrives last, the photo or a nonzero size.
 */
package dk.telvivo.pipcollagemaker.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A photo drawn through an optional mask, whose alpha decides what shows. One finger moves the
 * photo, two fingers pinch-zoom it. Without a mask the photo shows whole.
 */
public class CustomViewPhoto extends ImageView {

    private final Matrix photoMatrix = new Matrix();
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mask;
    /**
     * Starts true so the first photo is fitted, and fitPhoto clears it. Only setBitmap sets it
     * again, which is why a plain setImageBitmap keeps the photo's current move and zoom.
     */
    private boolean needsFit = true;
    private float lastX, lastY, lastSpacing;

    public CustomViewPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * The view takes the mask's size.
     */
    public void setMask(Bitmap mask) {
        this.mask = mask;
        requestLayout();
        invalidate();
    }

    /**
     * A new photo, fitted to fill the view.
     */
    public void setBitmap(Bitmap bitmap) {
        needsFit = true;
        setImageBitmap(bitmap);
    }

    /**
     * Swaps the picture and keeps where the user moved and zoomed it.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitPhoto();
    }

    private void fitPhoto() {
        Drawable photo = getDrawable();
        int width = mask != null ? mask.getWidth() : getWidth();
        int height = mask != null ? mask.getHeight() : getHeight();
        // Returns early until both a photo and a nonzero target size exist; onSizeChanged calls
        // again once layout has given the view its size.
        if (!needsFit || photo == null || width == 0 || height == 0) {
            return;
        }
        float scaleX = (float) width / photo.getIntrinsicWidth();
        float scaleY = (float) height / photo.getIntrinsicHeight();
        // Cover versus fit: a 200x100 photo against a 300x300 target gives scaleX 1.5 and scaleY
        // 3. With a mask, max picks 3, so the 600x300 photo covers the mask and is centred at x
        // offset -150. Without one, min picks 1.5, so the 300x150 photo fits inside.
        float scale = mask != null ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        photoMatrix.setScale(scale, scale);
        photoMatrix.postTranslate((width - photo.getIntrinsicWidth() * scale) / 2, (height - photo.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(photoMatrix);
        needsFit = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mask != null) {
            setMeasuredDimension(mask.getWidth(), mask.getHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPhoto();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mask == null) {
            super.onDraw(canvas);
            return;
        }
        // The offscreen layer confines DST_IN to this view's own drawing, so the mask cuts the
        // photo and not whatever is behind the view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on moving the photo from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    // The ratio of new to last spacing: fingers going from 20 to 40 apart give 2,
                    // doubling the scale about their midpoint.
                    float zoom = spacing / lastSpacing;
                    photoMatrix.postScale(zoom, zoom, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    lastSpacing = spacing;
                } else {
                    // A move adds the first pointer's change since the last event, so going from
                    // (10, 10) to (30, 15) moves the photo 20 right and 5 down.
                    photoMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                setImageMatrix(photoMatrix);
                break;
        }
        return true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
