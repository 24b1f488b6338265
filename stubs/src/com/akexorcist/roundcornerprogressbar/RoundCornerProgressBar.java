/*
 * Stand-in for RoundCornerProgressBar 1.x, which no registry here serves: a view that draws a
 * rounded bar for progress/max in its progress colour over its background colour.
 */
package com.akexorcist.roundcornerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the background colour as a pill with half-height corners, then fills progress/max of the
 * width, clamped to 0..1 and at least one height wide, in the progress colour.
 */
public class RoundCornerProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progressColor = 0xFF4CAF50;
    private int backgroundLayoutColor = 0xFFDDDDDD;
    private float max = 100f;
    private float progress;

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setBackgroundLayoutColor(int color) {
        backgroundLayoutColor = color;
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        paint.setColor(backgroundLayoutColor);
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
        float ratio = max > 0 ? Math.max(0f, Math.min(1f, progress / max)) : 0f;
        if (ratio > 0) {
            paint.setColor(progressColor);
            canvas.drawRoundRect(new RectF(0, 0, Math.max(getHeight(), getWidth() * ratio), getHeight()), radius, radius, paint);
        }
    }
}
