/*
 * Announces the learner's new level, read from the current user, then moves on to the quiz result.
 * In the result chain it is shown only after every won badge, and only when the quiz manager
 * reports a level change.
 */
package com.cylelix.quiz.core.result;

import android.support.v4.app.Fragment;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The learner reached a new level; the result follows.
 */
public class LevelUpFragment extends ResultFragment {

    public static Fragment newInstance(QuizManager quizManager) {
        return withQuizManager(new LevelUpFragment(), quizManager);
    }

    @Override
    protected void configureView() {
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("LevelUpViewController.title"));
        imageView.setImageResource(R.drawable.tom_rocket);
        Map<String, String> placeholders = new HashMap<>();
        // The level comes from the current user rather than from the quiz manager, so it shows
        // whatever level that learner holds when this view is built.
        placeholders.put("LEVEL", Integer.toString(User.currentUser().getLearner().getLevel()));
        captionTextView.setText(LocalizationManager.sharedInstance().localizedStringWithPlaceholders("StatisticsViewController.level.caption", placeholders));
    }

    @Override
    protected NavigationEvent nextScreenEvent() {
        // The result screen is pushed with the same back-stack tag that resultChainEvent uses, so
        // it is registered the same way whichever screen leads to it.
        return NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), "QuizResultFragment");
    }
}
