/*
 * The step a rocket is on is kept in currentStep and stepsCount, which outlive the view.
 * updateCursor places the rocket by layout margin and waits for the layout when needed. Single
 * moves are animated as a change of translationY by a cached step height, translateValue. The last
 * step up plays the win animation instead.
 */
package com.cylelix.quiz.core.quiz;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.utils.SoundManager;

/**
 * The rocket that climbs one step per right answer and goes down one per wrong answer, towards the
 * target at the top. Its methods may be called before its view exists: the state is kept and
 * shown once the view is laid out.
 */
public class QuizProgressFragment extends Fragment {

    private static final long CURSOR_ANIMATION_DURATION = 350;

    /**
     * The root view, whose height sets how far the win animation flies.
     */
    protected RelativeLayout parentRelativeLayout;
    protected QuizProgressView quizProgressView;
    /**
     * The distance in pixels between two steps, worked out on the first move.
     */
    protected float translateValue;
    private ImageView cursorView;
    private ImageView targetView;
    private Drawable targetImage;
    /**
     * Starts at 1, so the rocket reaches the target after one right answer until a count is set.
     */
    private int stepsCount = 1;
    /**
     * Kept between 0 and stepsCount by moveCursorUp and moveCursorDown.
     */
    private int currentStep;

    public static QuizProgressFragment newInstance() {
        return new QuizProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_progress, container, false);
        parentRelativeLayout = (RelativeLayout) view;
        quizProgressView = (QuizProgressView) view.findViewById(R.id.fragment_quiz_progress_view);
        cursorView = (ImageView) view.findViewById(R.id.fragment_quiz_progress_cursor_imageview);
        targetView = (ImageView) view.findViewById(R.id.fragment_quiz_progress_target_imageview);
        // Applies a count that may have been set before the view existed.
        quizProgressView.setStepsCount(stepsCount);
        if (targetImage != null) {
            targetView.setImageDrawable(targetImage);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Places the rocket on the stored step, which may have changed while there was no view.
        updateCursor(cursorView, currentStep);
    }

    public void setStepsCount(int stepsCount) {
        this.stepsCount = stepsCount;
        if (quizProgressView != null) {
            quizProgressView.setStepsCount(stepsCount);
            // The rocket is put back on its current step, measured against the new count.
            updateCursor(cursorView, currentStep);
        }
    }

    public void updateTargetImage(Drawable image) {
        targetImage = image;
        if (targetView != null && image != null) {
            targetView.setImageDrawable(image);
        }
    }

    public void resetCursor() {
        currentStep = 0;
        // Cleared so the step height is worked out again on the next move.
        translateValue = 0;
        updateCursor(cursorView, currentStep);
    }

    public void moveCursorUp() {
        // With 5 steps and the rocket on step 4, the next right answer makes currentStep 5, which
        // plays the win animation instead of a step move; at 5, further calls do nothing.
        if (currentStep < stepsCount) {
            currentStep++;
            if (currentStep == stepsCount) {
                winCursorAnimation(cursorView);
            } else if (cursorView != null) {
                // The step height is needed only once the view exists, so it is computed here and
                // not in onCreateView.
                computeTranslateValue();
                cursorView.animate().translationYBy(-translateValue).setDuration(CURSOR_ANIMATION_DURATION).start();
            }
        }
    }

    public void moveCursorDown() {
        // At step 0 a wrong answer does nothing, so the rocket never goes below the start.
        if (currentStep > 0) {
            currentStep--;
            if (cursorView != null) {
                computeTranslateValue();
                cursorView.animate().translationYBy(translateValue).setDuration(CURSOR_ANIMATION_DURATION).start();
            }
        }
    }

    private void computeTranslateValue() {
        // The height is measured once and cached: if step 0 is at y 400 and step 1 at y 320, each
        // move translates by 80 pixels.
        if (translateValue == 0) {
            translateValue = quizProgressView.computeYForStep(0) - quizProgressView.computeYForStep(1);
        }
    }

    /**
     * Puts the cursor on the step, once the views are laid out.
     */
    protected void updateCursor(final ImageView cursor, final int step) {
        // Without a view there is nothing to place; onStart or setStepsCount places the rocket
        // later.
        if (cursor == null || quizProgressView == null) {
            return;
        }
        // A height of 0 means no layout has happened yet, so the call is posted to run after it;
        // if the height is still 0 then, the rocket is not placed.
        if (quizProgressView.getHeight() == 0) {
            quizProgressView.post(new Runnable() {
                @Override
                public void run() {
                    if (quizProgressView.getHeight() > 0) {
                        updateCursor(cursor, step);
                    }
                }
            });
            return;
        }
        // Pending moves are stopped and the translation cleared, because the position is now held
        // in the top margin alone.
        cursor.animate().cancel();
        cursor.setTranslationY(0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        // Centres the rocket on the step: with the step at y 240, a rocket 40 high and the
        // progress view's top at 16, the margin is 240 - 20 + 16 = 236.
        layoutParams.topMargin = (int) (quizProgressView.computeYForStep(step) - Math.floor(layoutParams.height / 2.0f) + quizProgressView.getTop());
        cursor.setLayoutParams(layoutParams);
    }

    /**
     * The rocket flies off the top.
     */
    protected void winCursorAnimation(ImageView cursor) {
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.RocketSoundEffet);
        if (cursor != null) {
            // Moves up by the whole parent height, at twice the usual duration, to leave the view.
            cursor.animate().translationYBy(-parentRelativeLayout.getHeight()).setDuration(CURSOR_ANIMATION_DURATION * 2).start();
        }
    }

    public View getCursorView() {
        return cursorView;
    }

    public QuizProgressView getQuizProgressView() {
        return quizProgressView;
    }

    public int getStepsCount() {
        return stepsCount;
    }

    public int getCurrentStep() {
        return currentStep;
    }
}
