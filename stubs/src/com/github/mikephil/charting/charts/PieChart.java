/*
 * Stand-in for MPAndroidChart 2.0's PieChart (charts), which no registry here serves. It draws
 * its data's slices in their colours, the hole, the values (as percentages when asked) and the
 * legend's labels, and animates the slices in.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Draws the slices clockwise from the top (270°), each sweeping value/sum × 360° scaled by the
 * animation phase, so a 25-of-100 slice at phase 0.5 spans 45°. Labels sit midway across the ring
 * when the hole is on, otherwise at 0.6 of the radius. The hole, a translucent ring out to
 * transparentCircleRadius, the x-value legend at the top left and the description at the bottom
 * right are drawn after the slices.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private boolean drawHole = true;
    private boolean holeTransparent;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean usePercentValues;
    private String description = "";
    private float phase = 1f;

    public PieChart(Context context) {
        super(context);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColorTransparent(boolean transparent) {
        holeTransparent = transparent;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        float sum = set.getSum();
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(data.getValueTextSize() * getResources().getDisplayMetrics().density);
        float angle = 270f;
        for (int i = 0; i < entries.size() && sum > 0; i++) {
            Entry entry = entries.get(i);
            float sweep = entry.getVal() / sum * 360f * phase;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            double middle = Math.toRadians(angle + sweep / 2f);
            float labelRadius = radius * (drawHole ? (1f + holeRadius / 100f) / 2f : 0.6f);
            float value = usePercentValues ? entry.getVal() / sum * 100f : entry.getVal();
            String text = data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
            paint.setColor(data.getValueTextColor());
            canvas.drawText(text, cx + (float) Math.cos(middle) * labelRadius, cy + (float) Math.sin(middle) * labelRadius, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(holeTransparent ? Color.TRANSPARENT : Color.WHITE);
            paint.setAlpha(holeTransparent ? 0 : 255);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(100);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * Math.max(0f, transparentCircleRadius - holeRadius) / 100f);
            canvas.drawCircle(cx, cy, radius * (holeRadius + transparentCircleRadius) / 200f, paint);
            paint.setAlpha(255);
        }
        if (legend.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            float y = paint.getTextSize();
            for (int i = 0; i < data.getXVals().size(); i++) {
                paint.setColor(set.getColor(i));
                canvas.drawText(data.getXVals().get(i), 0, y, paint);
                y += paint.getTextSize() * 1.2f;
            }
        }
        if (description != null && description.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth(), getHeight() - paint.descent(), paint);
        }
    }
}
