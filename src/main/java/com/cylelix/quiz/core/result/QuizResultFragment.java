/*
 * Shows the quiz's final score and details as the last screen of the result chain, and offers a
 * way home. It fills one placeholder map from the quiz manager's figures and hands it to two
 * localized strings, which each pick the values they need. A correction button, hidden by the base
 * class, is revealed only when the configuration allows it and at least one question was answered.
 * The next button leads home, and the correction button pushes the correction screen.
 */
package com.cylelix.quiz.core.result;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.correction.CorrectionFragment;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The quiz's score: right answers, time and bonuses; then home, or the correction when the
 * configuration shows it.
 */
public class QuizResultFragment extends ResultFragment {

    public static Fragment newInstance(QuizManager quizManager) {
        return withQuizManager(new QuizResultFragment(), quizManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        GATracker.sharedInstance().trackView("QuizResult");
    }

    @Override
    protected void configureView() {
        LocalizationManager localization = LocalizationManager.sharedInstance();
        // A completed challenge gets its own title text, and any other outcome gets the plain
        // title.
        titleTextView.setText(localization.localizedString(quizManager.getUserDidCompleteChallenge()
                ? "QuizResultViewController.completed.title" : "QuizResultViewController.title"));
        imageView.setVisibility(View.GONE);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("POINTS", Integer.toString(quizManager.getComputedUserScore()));
        placeholders.put("SCORE", Integer.toString(quizManager.computedSessionScore()));
        placeholders.put("RIGHT_ANSWERS", Integer.toString(quizManager.getRightAnswersCount()));
        placeholders.put("QUESTIONS", Integer.toString(quizManager.getQuestionsCount()));
        // The duration is divided by 1000 and shown with one decimal place, so 83450 becomes 83.5.
        // String.format uses the default locale, so the decimal separator follows the device.
        placeholders.put("TIME", String.format("%.1f", quizManager.getTotalQuizDuration() / 1000f));
        placeholders.put("TIME_BONUS", Integer.toString(quizManager.timeBonus()));
        placeholders.put("BADGES_BONUS", Integer.toString(quizManager.badgesBonus()));
        captionTextView.setText(localization.localizedStringWithPlaceholders("QuizResultViewController.points.caption", placeholders));
        // Both texts share the same map, so a placeholder added here is available to either
        // string.
        detailsTextView.setText(localization.localizedStringWithPlaceholders("QuizResultViewController.details.caption", placeholders));

        // This replaces the "globals.continue" text the base class set, because configureView runs
        // after that assignment.
        nextButton.setText(localization.localizedString("CorrectionFragment.backToHome.caption"));
        correctionButton.setText(localization.localizedString("QuizResultViewController.correction.button"));
        // The configuration value is cast to Boolean and unboxed. The button stays hidden when
        // there are no answered questions, because the correction would have nothing to list.
        if ((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("showCorrection")
                && quizManager.getAnsweredQuestions().size() > 0) {
            correctionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected NavigationEvent nextScreenEvent() {
        return NavigationEvent.backToHomeNavigationEvent();
    }

    @Override
    protected NavigationEvent correctionEvent() {
        // This screen overrides correctionEvent, which returns null in the base class, so clicks
        // on the correction button lead somewhere here.
        return NavigationEvent.pushNavigationEvent(CorrectionFragment.newInstance(quizManager));
    }
}
