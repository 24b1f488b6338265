/*
 * Hosts the statistics screen and styles its title. It fills two child containers: the friends
 * ranking always, and the duel statistics only when the configuration enables duel quizzes. The
 * children are added in one transaction on first creation only. Each resume records a "Statistics"
 * view with the tracker.
 */
package com.cylelix.quiz.core.statistics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.TypefaceManager;

/**
 * The statistics screen: the duel statistics when duels are on, and the friends ranking. The level
 * statistics head the main menu.
 */
public class StatisticsFragment extends Fragment {

    /**
     * A public tag for this screen, for code that pushes or pops it on the back stack.
     */
    public static final String BACKSTACK_CODE = "Statistics";

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        TextView titleTextView = (TextView) view.findViewById(R.id.fragment_statistics_title_textview);
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("StatisticsViewController.title"));
        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_HEAVY");

        // Restored child fragments come back by themselves.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_statistics_ranking_container_view, StatisticsRankingFragment.newInstance());
            // The duel check runs only when the children are first added, so a configuration
            // change later does not add or remove the duel statistics from an existing screen.
            if (ConfigurationManager.sharedInstance().duelQuizEnabled()) {
                transaction.add(R.id.fragment_statistics_duel_container_view, StatisticsDuelFragment.newInstance());
            }
            // Both children are committed together, so they show up at the same time.
            transaction.commit();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is tracked on every resume, including returns from other screens, and not just
        // on first display.
        GATracker.sharedInstance().trackView("Statistics");
    }
}
