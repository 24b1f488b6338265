/*
 * Shows how many bonus points the duel's outcome earned, then hands off to the post-quiz result
 * chain starting at the first won badge. The duel manager supplies the outcome, and the quiz
 * configuration supplies the points for that outcome.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.support.v4.app.Fragment;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;
import com.cylelix.quiz.core.data.quizManager.types.QuizDuelResult;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.result.ResultFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The bonus the duel's result brought; the result chain follows.
 */
public class QuizDuelResultBonusFragment extends ResultFragment {

    public static Fragment newInstance(QuizManagerDuel quizManager) {
        return withQuizManager(new QuizDuelResultBonusFragment(), quizManager);
    }

    @Override
    protected void configureView() {
        QuizDuelResult result = ((QuizManagerDuel) quizManager).getDuelResult();
        // Win and Lose have their own configuration keys, and every other outcome falls through to
        // the draw key.
        String bonusKey = result == QuizDuelResult.Win ? "duelWinBonusPoints" : result == QuizDuelResult.Lose ? "duelLossBonusPoints" : "duelDrawBonusPoints";
        // An Unknown outcome shows 0 without reading the configuration, so the draw key's value is
        // used only for outcomes other than Win, Lose and Unknown.
        int bonus = result == QuizDuelResult.Unknown ? 0 : (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey(bonusKey);
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultBonusViewController.title"));
        imageView.setImageResource(R.drawable.winner);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("POINTS", Integer.toString(bonus));
        // The caption reuses the badge screen's bonus caption text with its POINTS placeholder.
        captionTextView.setText(LocalizationManager.sharedInstance().localizedStringWithPlaceholders("WonBadgeViewController.bonus.caption", placeholders));
    }

    @Override
    protected NavigationEvent nextScreenEvent() {
        // Index 0 starts the chain at the first won badge; with no badges it goes to the level-up
        // screen or the quiz result.
        return resultChainEvent(quizManager, 0);
    }
}
