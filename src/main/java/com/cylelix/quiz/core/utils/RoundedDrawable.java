/*
 * Draws a bitmap as a circle as wide as the shorter side of its bounds. The bitmap is scaled so
 * its own shorter side fills the circle, then centred. The shader matrix is recomputed on every
 * draw, so a change of bounds needs no other call.
 */
package com.cylelix.quiz.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn inside a circle (avatars). A null bitmap throws: ImageLoader caches nothing then.
 */
public class RoundedDrawable extends Drawable
{
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader shader;

    public RoundedDrawable(Bitmap bitmap)
    {
        if (bitmap == null)
            throw new IllegalArgumentException("No bitmap");
        this.bitmap = bitmap;
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas)
    {
        RectF bounds = new RectF(getBounds());
        float size = Math.min(bounds.width(), bounds.height());
        float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: bounds of 100x80 and a 200x400 bitmap give size 80 and scale 0.4. The bitmap is
        // drawn 80x160 at offset (10, -40), and a circle of radius 40 at (50, 40) shows its
        // middle.
        matrix.postTranslate(bounds.centerX() - bitmap.getWidth() * scale / 2, bounds.centerY() - bitmap.getHeight() * scale / 2);
        shader.setLocalMatrix(matrix);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), size / 2, paint);
    }

    @Override
    public int getIntrinsicWidth()
    {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        // Pixels outside the circle stay transparent, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
