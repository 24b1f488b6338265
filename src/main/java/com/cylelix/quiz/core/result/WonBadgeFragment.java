/*
 * Shows one won badge, chosen by its index into the quiz manager's won badges, with its image,
 * name, description and score bonus. Each screen's next step builds the following badge screen, so
 * the badges are walked in list order. After the last badge, resultChainEvent moves on to the
 * level-up screen or the result.
 */
package com.cylelix.quiz.core.result;

import android.support.v4.app.Fragment;

import com.cylelix.quiz.core.data.badgeCondition.BadgeCondition;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One badge won by the quiz; the next one follows, then the new level or the result.
 */
public class WonBadgeFragment extends ResultFragment {

    private static final String BADGE_INDEX_KEY = "badgeIndex";

    public static Fragment newInstance(QuizManager quizManager, int badgeIndex) {
        WonBadgeFragment fragment = withQuizManager(new WonBadgeFragment(), quizManager);
        // The index goes into the same arguments bundle that withQuizManager created, so it stays
        // next to the manager.
        fragment.getArguments().putInt(BADGE_INDEX_KEY, badgeIndex);
        return fragment;
    }

    private int badgeIndex() {
        // The index is read from the arguments each time; the fragment keeps its arguments across
        // re-creation, so no saved state is needed for it.
        return getArguments().getInt(BADGE_INDEX_KEY);
    }

    @Override
    protected void configureView() {
        // The index has to fall within the won badges, which holds as long as screens are created
        // through resultChainEvent.
        Badge badge = quizManager.getWonBadges().get(badgeIndex());
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("WonBadgeViewController.title"));
        // The badge's condition is cast to BadgeCondition to get the won-state image for this
        // activity.
        imageView.setImageDrawable(((BadgeCondition) badge.getCondition()).badgeWonDrawable(getActivity()));
        captionTextView.setText(badge.name());
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("POINTS", Integer.toString(badge.getScoreBonus()));
        // The description and the localized bonus line are separated by a blank line.
        detailsTextView.setText(badge.badgeDescription() + "\n\n"
                + LocalizationManager.sharedInstance().localizedStringWithPlaceholders("WonBadgeViewController.bonus.caption", placeholders));
        // This overrides the normal details color the base class set in onCreateView.
        detailsTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.badgeDescription.text"));
    }

    @Override
    protected NavigationEvent nextScreenEvent() {
        return resultChainEvent(quizManager, badgeIndex() + 1);
    }
}
