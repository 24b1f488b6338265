/*
 * Draws a vertical track of stepsCount + 1 circles centred in the view and joined by one line, and
 * maps a step number to its y so that other code can line things up with the circles.
 * setStepsCount clamps the count and redraws. computeYForStep spreads the steps evenly between the
 * padded top and bottom, inset by one radius. onDraw uses that same mapping for the line and for
 * each circle.
 */
package com.cylelix.quiz.core.quiz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;

/**
 * The track of the quiz progress: one circle per step, from step 0 at the bottom to the last step
 * at the top, joined by a line.
 */
public class QuizProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int stepsCount = 1;

    public QuizProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStepsCount(int stepsCount) {
        // The count is clamped to at least 1 because computeYForStep divides by it; 0 or a
        // negative count draws two circles, for steps 0 and 1.
        this.stepsCount = Math.max(1, stepsCount);
        invalidate();
    }

    /**
     * The radius scales with the view's width, so a view 60 px wide gets circles of radius 10.
     */
    private float circleRadius() {
        return getWidth() / 6f;
    }

    /**
     * The y of a step in this view.
     */
    public float computeYForStep(int step) {
        // Step 0 sits at the bottom and step stepsCount at the top. With height 500, width 60, no
        // padding and 4 steps, top is 10 and bottom is 490, so step 1 is at 490 - 480 * 1 / 4 =
        // 370.
        float top = getPaddingTop() + circleRadius();
        float bottom = getHeight() - getPaddingBottom() - circleRadius();
        return bottom - (bottom - top) * step / stepsCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float radius = circleRadius();
        paint.setStrokeWidth(radius / 3f);
        paint.setColor(ConfigurationManager.sharedInstance().colorForKey("quizProgress.color.line"));
        // The line is drawn before the circles so that their fill covers it between the centres.
        canvas.drawLine(x, computeYForStep(0), x, computeYForStep(stepsCount), paint);
        for (int step = 0; step <= stepsCount; step++) {
            float y = computeYForStep(step);
            // Each circle is painted twice, filled and then outlined, because the shared paint
            // carries one style at a time.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ConfigurationManager.sharedInstance().colorForKey("quizProgress.color.circleFill"));
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ConfigurationManager.sharedInstance().colorForKey("quizProgress.color.circleStroke"));
            canvas.drawCircle(x, y, radius, paint);
        }
        // The style is set back to FILL because the paint persists across draws, and the next
        // onDraw draws its line with whatever style is left here.
        paint.setStyle(Paint.Style.FILL);
    }
}
