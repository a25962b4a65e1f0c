/*
 * Keeps two matrices: the base matrix is rebuilt whenever the bitmap, display type or layout
 * changes, while the user matrix collects zoom and pan. applyMatrix multiplies them into the drawn
 * image matrix. Every zoom or pan edits the user matrix, re-centres the image, then applies, and a
 * new bitmap discards the user matrix while a relayout keeps it.
 */
package net.melvono.bplusmangareader.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.CubicEaseInOut;
import unnamed.Easing;

/**
 * An ImageView that shows its bitmap through a base matrix (the display type's fit) and a user
 * matrix holding the zoom and the pan. A scale of 1 is the fitted image.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The image at its own size. */
        NONE,
        /** The image scaled to fit the view, up or down. */
        FIT_TO_SCREEN
    }

    public interface OnZoomChangeListener {
        void onZoomChanged(float scale);
    }

    protected final Matrix baseMatrix = new Matrix();
    /**
     * Only postScale and postTranslate ever touch this matrix, so its X scale entry is the zoom
     * factor.
     */
    protected final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final Easing easing = new CubicEaseInOut();
    /**
     * The upper bound that zoomTo clamps to, and the cap on the double-tap zoom.
     */
    protected float maxScale = 4f;
    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;
    private OnZoomChangeListener zoomChangeListener;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        zoomChangeListener = listener;
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        resetBaseMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        suppMatrix.reset();
        resetBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetBaseMatrix();
        }
    }

    private void resetBaseMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // Before the first layout the view is 0 by 0; the base matrix stays the identity until a
        // size is known.
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            // For example, a 500 by 1000 image in a 1080 by 1920 view gives min(2.16, 1.92) =
            // 1.92. That yields a 960 by 1920 image, shifted 60 px right to centre it.
            float scale = displayType == DisplayType.FIT_TO_SCREEN ? Math.min(getWidth() / width, getHeight() / height) : 1f;
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
        }
        applyMatrix();
    }

    protected void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    public float getScale() {
        // Reuses one values array rather than allocating on every call.
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /** The image's rectangle on the view as it is drawn now. */
    protected RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Builds the product afresh from both matrices, so the rectangle is correct even before
        // applyMatrix has run.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        matrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image on the view: centred along a side shorter than the view, edge to edge otherwise. */
    protected void center() {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        float dx = 0, dy = 0;
        // A side that fits the view is centred. For example, with a view 1000 wide and an image
        // 800 wide at left 50, dx = 100 − 50 = 50. A larger side is shifted so that no gap opens
        // at either edge.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        center();
        applyMatrix();
    }

    /** Zooms at once to scale around the point (centerX, centerY) of the view. */
    protected void zoomTo(float scale, float centerX, float centerY) {
        // Clamps to between 1 and maxScale, then scales by the ratio to the current zoom. For
        // example, going from 2 to 3 posts a factor of 1.5 around the given point.
        scale = Math.max(1f, Math.min(maxScale, scale));
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        center();
        applyMatrix();
        // The listener is called on every call, so an eased zoom reports each frame.
        if (zoomChangeListener != null) {
            zoomChangeListener.onZoomChanged(getScale());
        }
    }

    /** Zooms to scale around the view's centre, eased over durationMs milliseconds. */
    public void zoomTo(final float scale, final float durationMs) {
        // The centre and the starting scale are captured once, so every frame eases from the same
        // start around the same point.
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;
        final float startScale = getScale();
        final long startTime = SystemClock.uptimeMillis();
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                // Clamping the elapsed time makes the last frame land exactly on the end of the
                // easing. With a duration of 0, one frame runs and nothing is reposted.
                float elapsed = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                zoomTo((float) easing.easeInOut(elapsed, startScale, scale - startScale, durationMs), centerX, centerY);
                if (elapsed < durationMs) {
                    postOnAnimation(this);
                }
            }
        });
    }
}
