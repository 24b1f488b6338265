/*
 * Base for the screens shown after a quiz. The quiz manager is passed in the arguments as a
 * Parcelable and re-saved with the instance state, and one shared layout is inflated and styled.
 * Each subclass fills that layout in configureView and names its follow-up screen in
 * nextScreenEvent. A click plays a sound and posts the chosen NavigationEvent on the default
 * EventBus. resultChainEvent fixes the order of the chain: each won badge by index, then the
 * level-up screen if the level changed, then the result.
 */
package com.cylelix.quiz.core.result;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

/**
 * A screen of the chain shown after a quiz: the badges won, the new level, then the result. Each
 * one is given the quiz manager and says what it shows and what comes next.
 */
public abstract class ResultFragment extends Fragment implements View.OnClickListener {

    protected static final String QUIZ_MANAGER_KEY = "QuizManager";

    protected QuizManager quizManager;
    protected TextView titleTextView;
    protected ImageView imageView;
    protected TextView captionTextView;
    protected TextView detailsTextView;
    protected Button correctionButton;
    protected Button nextButton;

    /**
     * Every subclass factory goes through this, so the arguments bundle always holds the manager
     * under QUIZ_MANAGER_KEY. Subclasses such as WonBadgeFragment may add their own entries to the
     * same bundle afterwards.
     */
    protected static <F extends ResultFragment> F withQuizManager(F fragment, QuizManager quizManager) {
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The first screen of the chain from this badge on: the badge, else the new level, else the
     * result.
     */
    public static NavigationEvent resultChainEvent(QuizManager quizManager, int badgeIndex) {
        // With two won badges, index 0 leads to badge 0 and index 1 to badge 1. Index 2 leads to
        // the level-up screen if the level changed, and otherwise to the result.
        if (badgeIndex < quizManager.getWonBadges().size()) {
            return NavigationEvent.pushNavigationEvent(WonBadgeFragment.newInstance(quizManager, badgeIndex));
        } else if (quizManager.getUserDidChangeLevel()) {
            return NavigationEvent.pushNavigationEvent(LevelUpFragment.newInstance(quizManager));
        }
        return NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), "QuizResultFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state is preferred over the arguments, so after a re-creation the manager comes
        // from the bundle written in onSaveInstanceState.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        quizManager = state.getParcelable(QUIZ_MANAGER_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        titleTextView = (TextView) view.findViewById(R.id.fragment_result_title_textview);
        imageView = (ImageView) view.findViewById(R.id.fragment_result_imageview);
        captionTextView = (TextView) view.findViewById(R.id.fragment_result_caption_textview);
        detailsTextView = (TextView) view.findViewById(R.id.fragment_result_details_textview);
        correctionButton = (Button) view.findViewById(R.id.fragment_result_correction_button);
        nextButton = (Button) view.findViewById(R.id.fragment_result_next_button);

        ConfigurationManager configuration = ConfigurationManager.sharedInstance();
        titleTextView.setTextColor(configuration.colorForKey("navigationBar.color.text"));
        captionTextView.setTextColor(configuration.colorForKey("texts.color.score.text"));
        detailsTextView.setTextColor(configuration.colorForKey("texts.color.normal.text"));
        correctionButton.setTextColor(configuration.colorForKey("buttons.color.text"));
        nextButton.setTextColor(configuration.colorForKey("buttons.color.text"));
        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(captionTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(detailsTextView, "FUTURA_STD");

        nextButton.setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));
        nextButton.setOnClickListener(this);
        correctionButton.setOnClickListener(this);
        // The correction button starts hidden for every screen; only a subclass that overrides
        // correctionEvent should reveal it in configureView.
        correctionButton.setVisibility(View.GONE);
        // configureView runs last, after the default styling, texts and visibility, so subclasses
        // can override any of them.
        configureView();
        return view;
    }

    protected abstract void configureView();

    protected abstract NavigationEvent nextScreenEvent();

    /**
     * The default is null; a subclass that shows the correction button needs to override this.
     */
    protected NavigationEvent correctionEvent() {
        return null;
    }

    @Override
    public void onClick(View view) {
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
        // Any view other than the correction button counts as the next button.
        EventBus.getDefault().post(view == correctionButton ? correctionEvent() : nextScreenEvent());
    }
}
