/*
 * Main menu screen with about, statistics and quiz buttons plus an embedded
 * StatisticsLevelFragment. Clicks do not replace fragments themselves; they post a NavigationEvent
 * on the default EventBus for the host to act on. Button labels are set from LocalizationManager
 * when the view is built, on every resume, and on each LocalizationEvent received while the
 * fragment is registered between onResume and onPause.
 */
package com.cylelix.quiz.core.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.about.AboutFragment;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.statistics.StatisticsFragment;
import com.cylelix.quiz.core.statistics.StatisticsLevelFragment;
import com.cylelix.quiz.core.theme.ThemeFragment;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

public class MainMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view kept so refreshLocalization can find the buttons. It is null until onCreateView
     * runs, so refreshLocalization must not be called before that.
     */
    private View view;

    // Factory method
    public static MainMenuFragment newInstance() {
        // An empty arguments bundle is attached; the fragment reads no arguments.
        MainMenuFragment fragment = new MainMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MainMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        // All three buttons get the same listener, typeface and title color. onClick tells them
        // apart by view id.
        Button[] buttons = {(Button) view.findViewById(R.id.fragment_main_menu_about_button),
                            (Button) view.findViewById(R.id.fragment_main_menu_stats_button),
                            (Button) view.findViewById(R.id.fragment_main_menu_quiz_button)};
        for (Button button : buttons) {
            button.setOnClickListener(this);
            TypefaceManager.sharedInstance().configureViewTypeface(button, "FUTURA_STD");
            button.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
        }

        // Labels are set here as well as in onResume, so the buttons have text as soon as the view
        // exists.
        refreshLocalization();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager keeps the statistics fragment while the menu is on the back
        // stack and restores it after a recreation; adding it again would show it twice.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_main_menu_statistics_level_container_view) == null) {
            // display initial fragment
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_main_menu_statistics_level_container_view,
                            StatisticsLevelFragment.newInstance())
                    .commit();
        }
    }

    /**
     * EventBus delivers this on the main thread because of the onEventMainThread name. It arrives
     * only while the fragment is registered, so a language change while paused is picked up by
     * onResume instead.
     */
    public void onEventMainThread(LocalizationEvent event) {
        refreshLocalization();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the pair balanced. Events
        // posted while paused are not delivered here.
        EventBus.getDefault().register(this);

        refreshLocalization();
    }

    @Override
    public void onPause(){
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void refreshLocalization() {
        // When duel quiz is enabled, the quiz button gets the duel label, matching the destination
        // onClick chooses.
        if (ConfigurationManager.sharedInstance().duelQuizEnabled()) {
            ((Button) view.findViewById(R.id.fragment_main_menu_quiz_button)).setText(LocalizationManager.sharedInstance().localizedString("MenuViewController.duel.quiz.button"));
        }
        else {
            ((Button) view.findViewById(R.id.fragment_main_menu_quiz_button)).setText(LocalizationManager.sharedInstance().localizedString("MenuViewController.quiz.button"));
        }
        ((Button) view.findViewById(R.id.fragment_main_menu_stats_button)).setText(LocalizationManager.sharedInstance().localizedString("MenuViewController.stats.button"));
        ((Button) view.findViewById(R.id.fragment_main_menu_about_button)).setText(LocalizationManager.sharedInstance().localizedString("MenuViewController.about.button"));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Statistics is pushed with its BACKSTACK_CODE. About uses the overload without a code.
        if (viewId == R.id.fragment_main_menu_stats_button) {
            EventBus.getDefault()
                    .post(NavigationEvent.pushNavigationEvent(
                            StatisticsFragment.newInstance(), StatisticsFragment.BACKSTACK_CODE));
        }
        else if (viewId == R.id.fragment_main_menu_about_button) {
            EventBus.getDefault().post(
                    NavigationEvent.pushNavigationEvent(AboutFragment.newInstance()));
        }
        else if (viewId == R.id.fragment_main_menu_quiz_button) {
            // Priority is duel mode, then the theme picker when multiCategories is true, otherwise
            // a quiz on a category from QuestionCategory.randomCategory().
            if (ConfigurationManager.sharedInstance().duelQuizEnabled()) {
                EventBus.getDefault()
                        .post(NavigationEvent.pushNavigationEvent(DuelQuizHomeFragment.newInstance(), DuelQuizHomeFragment.BACKSTACK_CODE));
            }
            else if ((boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories")) {
                EventBus.getDefault()
                        .post(NavigationEvent.pushNavigationEvent(
                                ThemeFragment.newInstance()));
            }
            else {
                EventBus.getDefault()
                        .post(NavigationEvent.pushNavigationEvent(
                                QuizFragment.newInstance(QuestionCategory.randomCategory()), QuizFragment.BACKSTACK_CODE));
            }
        }
        // The button sound plays after every click this listener receives, whatever the
        // destination.
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
    }
}
