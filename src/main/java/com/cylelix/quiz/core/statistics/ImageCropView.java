/*
 * Displays a bitmap scaled to fit the view and centred. The parts outside a square crop are
 * darkened, and the square is outlined in white. The square's side is the bitmap's shorter side,
 * and its position along the longer side is cropOffset, in bitmap pixels. setBitmap centres that
 * square, touch drags move it within bounds, and croppedBitmap cuts that region from the
 * full-resolution bitmap. setBitmap must come before croppedBitmap.
 */
package com.cylelix.quiz.core.statistics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture with the square that will be kept; dragging moves the square along the
 * picture's longer side.
 */
public class ImageCropView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    /**
     * The square's offset along the longer side, in the bitmap's pixels.
     */
    private int cropOffset;
    /**
     * The last touch coordinate along the longer axis, in view pixels, which the next move event
     * measures from.
     */
    private float lastTouch;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The square starts centred: for a 400x300 bitmap the side is 300 and the offset is (400 -
        // 300) / 2 = 50.
        this.cropOffset = (Math.max(bitmap.getWidth(), bitmap.getHeight()) - cropSize()) / 2;
        invalidate();
    }

    private int cropSize() {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean landscape() {
        return bitmap.getWidth() > bitmap.getHeight();
    }

    private Rect cropRect() {
        // The offset moves along x for landscape bitmaps and along y otherwise; a square bitmap
        // counts as portrait and has an offset of 0.
        return landscape() ? new Rect(cropOffset, 0, cropOffset + cropSize(), cropSize())
                : new Rect(0, cropOffset, cropSize(), cropOffset + cropSize());
    }

    private float scale() {
        // The smaller ratio fits the whole bitmap inside the view: a 400x300 bitmap in an 800x500
        // view gives min(2, 1.67) = 1.67.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    public Bitmap croppedBitmap() {
        Rect crop = cropRect();
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float scale = scale();
        // The leftover space is split evenly so the picture is centred on both axes.
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF shown = new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, shown, paint);
        Rect crop = cropRect();
        // The crop rectangle is mapped from bitmap pixels to view pixels with the same scale and
        // origin as the picture.
        RectF square = new RectF(left + crop.left * scale, top + crop.top * scale, left + crop.right * scale, top + crop.bottom * scale);
        paint.setColor(Color.argb(150, 0, 0, 0));
        // The two darkened bands cover the picture before and after the square along the longer
        // axis, either left and right or above and below.
        canvas.drawRect(shown.left, shown.top, landscape() ? square.left : shown.right, landscape() ? shown.bottom : square.top, paint);
        canvas.drawRect(landscape() ? square.right : shown.left, landscape() ? shown.top : square.bottom, shown.right, shown.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        canvas.drawRect(square, paint);
        // The style goes back to FILL so the next onDraw darkens with filled rectangles rather
        // than outlines.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float position = landscape() ? event.getX() : event.getY();
        // Only move events shift the square, but every event updates lastTouch, so a drag starts
        // counting from its down point.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int maxOffset = Math.max(bitmap.getWidth(), bitmap.getHeight()) - cropSize();
            // The view-pixel delta is divided by the scale to get bitmap pixels, then clamped to 0
            // to maxOffset. At scale 2, a 30 px drag moves the square 15 bitmap pixels.
            cropOffset = Math.max(0, Math.min(maxOffset, cropOffset + Math.round((position - lastTouch) / scale())));
            invalidate();
        }
        lastTouch = position;
        return true;
    }
}
