/*
 * Sets up a duel that the current user starts against a chosen opponent. newInstance stores the
 * category id and the opponent JSON as text in the fragment arguments, and both buildQuizManager
 * and onCreateView parse them back from there. buildQuizManager derives the per-question time from
 * configuration and the learner's level, then hands the opponent data to a
 * QuizManagerDuelCreation. onCreateView fills the opponent panel with a title, nickname and
 * avatar; the avatar loads asynchronously into whichever view mapLoading registers for its URL.
 * When the quiz ends, displayResult pushes a message screen built from the same manager through
 * the event bus.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuelCreation;
import com.cylelix.quiz.core.duel.MessageFragment;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class QuizDuelCreationFragment extends QuizFragment {

    /**
     * Argument key under which the opponent JSON is kept as a string, because a Bundle cannot hold
     * a JSONObject directly.
     */
    private static final String OPPONENT_DATA = "opponentData";

    public static QuizDuelCreationFragment newInstance(QuestionCategory category, JSONObject opponentData) {
        QuizDuelCreationFragment fragment = new QuizDuelCreationFragment();
        Bundle args = new Bundle();
        args.putLong("_id", category.getId());
        args.putString(QuizDuelCreationFragment.OPPONENT_DATA, opponentData.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected QuizManager buildQuizManager() {
        // The configuration values are in seconds, and each of these keys must hold an Integer.
        // The two durations are scaled to milliseconds before the level penalty is applied.
        QuestionCategory questionCategory = QuestionCategory.helper().buildObject(getArguments().getLong("_id"));
        Integer defaultDuelChallengeDuration = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("defaultChallengeDuration");
        Integer minDuelChallengeDuration = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("minChallengeDuration");
        defaultDuelChallengeDuration *= 1000;
        minDuelChallengeDuration *= 1000;
        // Higher learner levels shorten the time, bounded below by the minimum. With a default of
        // 30 s and a minimum of 10 s this gives 31000 − level × LEVEL_TIMER_MALUS ms, and once
        // that falls under 10000 the result stays at 10000.
        long challengeDuration = Math.max(defaultDuelChallengeDuration + 1000L - (User.currentUser().getLearner().getLevel() * LEVEL_TIMER_MALUS), minDuelChallengeDuration);
        int questionsCount = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("questionsCount");

        QuizManagerDuelCreation quizManager = null;
        // If the opponent text fails to parse or the constructor throws, the exception is only
        // printed and null is returned.
        try {
            quizManager = new QuizManagerDuelCreation(questionCategory, questionsCount, challengeDuration, new JSONObject(getArguments().getString(QuizDuelCreationFragment.OPPONENT_DATA)), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return quizManager;
    }

    @Override
    protected void prepareCountDownLabelWithCaption(String caption, boolean hideOpponent) {
        super.prepareCountDownLabelWithCaption(caption, hideOpponent);
        // The opponent panel follows the same flag the superclass gets for the countdown caption.
        this.opponentView.setVisibility(hideOpponent ? View.GONE : View.VISIBLE);
    }

    private Drawable defaultAvatar;
    /**
     * Maps each avatar URL in flight to the view it should fill. Callbacks look the view up here,
     * so a URL that has been replaced no longer reaches any view.
     */
    private Map<URL, ImageView> mapLoading;
    private JSONObject opponentData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar));
        this.mapLoading = new HashMap<URL, ImageView>();

        // Parse and configuration failures are printed and leave the view as the superclass built
        // it.
        try {
            Bundle arguments = getArguments();
            if (arguments != null) {
                opponentData = new JSONObject(arguments.getString(QuizDuelCreationFragment.OPPONENT_DATA));
                configureOpponentViewForDuelCreation(opponentData);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return view;
    }

    @Override
    protected void displayResult() {
        // The cast relies on getQuizManager returning the manager built in buildQuizManager.
        NavigationEvent event = NavigationEvent.pushNavigationEvent(MessageFragment.newInstance((QuizManagerDuelCreation) getQuizManager()));
        EventBus.getDefault().post(event);
    }

    /**
     * Fills the opponent panel. The title is set first, outside the try, so it still appears when
     * the nickname is missing; in that case getString throws, which skips the avatar load.
     */
    private void configureOpponentViewForDuelCreation(JSONObject data) {
        ((TextView) this.opponentView.findViewById(R.id.fragment_quiz_opponentview_title_textview)).setText(LocalizationManager.sharedInstance().localizedString("OpponentView.creationDuel.message"));
        try {
            TextView textView = (TextView) this.opponentView.findViewById(R.id.fragment_quiz_opponentview_name_textview);
            textView.setText(data.getString("nickname"));
            ImageView imageView = (ImageView) this.opponentView.findViewById(R.id.fragment_quiz_opponentview_avatar_imageview);
            final URL loadedURL = QuizCoreApplication.serverURL("user/" + data.optString("guid") + "/avatar");
            // The default avatar shows at once and stays if the load is cancelled or fails.
            imageView.setImageDrawable(defaultAvatar);

            // Iterates over a copy of the keys so entries can be removed during the loop. Dropping
            // every older URL bound to this view keeps a late callback for that URL from
            // overwriting the new avatar.
            Set<URL> set = new HashSet<URL>(this.mapLoading.keySet());
            for (URL url : set) {
                ImageView tmp = this.mapLoading.get(url);
                if (tmp == imageView) {
                    this.mapLoading.remove(url);
                }
            }
            this.mapLoading.put(loadedURL, imageView);

            ImageLoader.sharedInstance().loadImage(loadedURL, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoaded(URL url, Drawable image) {
                    // Only a URL still present in mapLoading updates a view.
                    ImageView img = QuizDuelCreationFragment.this.mapLoading.get(url);
                    if (img != null) {
                        img.setImageDrawable(image);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URL url) {
                    ImageView img = QuizDuelCreationFragment.this.mapLoading.get(url);
                    if (img != null) {
                        img.setImageDrawable(QuizDuelCreationFragment.this.defaultAvatar);
                    }
                }

                @Override
                public void onImageLoadingWillStart(URL url) {

                }

                @Override
                public void onImageFailed(URL url) {
                    ImageView img = QuizDuelCreationFragment.this.mapLoading.get(url);
                    if (img != null) {
                        img.setImageDrawable(QuizDuelCreationFragment.this.defaultAvatar);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The panel is shown whatever happened in the try block.
        this.opponentView.setVisibility(View.VISIBLE);
    }

}
