/*
 * Runs the responding side of a duel. The duel JSON arrives as a string argument and is parsed in
 * onCreateView; the quiz configuration, question category and opponent details are then pulled
 * from it. buildQuizManager turns that configuration into a QuizManagerDuel with this fragment as
 * its listener, and buildProgressFragment creates a QuizDuelProgressFragment for the opponent. As
 * the manager reports the opponent's answers, the listener methods move the opponent's rocket on
 * that progress fragment. displayResult uploads session data and then pushes the result screen
 * through the event bus.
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
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerDuelListener;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.QuizProgressFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class QuizDuelFragment extends QuizFragment implements QuizManagerDuelListener {

    private static final String HOST_KEY = "host";
    private static final String OPPONENT_KEY = "opponent";
    private static final String USER_KEY = "learner";
    private static final String DUEL_DATA_KEY = "duelData";
    private static final int COUNTDOWN_GAP_DUEL = 120;

    /**
     * Holds the duel-specific manager type alongside the superclass manager; it is set only by
     * buildQuizManager.
     */
    private QuizManagerDuel quizManagerDuel;
    private JSONObject quizConfiguration;
    private JSONObject duelData;
    /**
     * The host's entry in the duel record, from which the quiz configuration is read.
     */
    private JSONObject opponentDuelData;
    /**
     * Set by buildProgressFragment. The opponent callbacks drive its cursor, so it must exist
     * before the manager reports any answer.
     */
    private QuizDuelProgressFragment quizDuelProgressFragment;

    public static QuizDuelFragment newInstance(JSONObject duelData) {
        QuizDuelFragment quizDuelFragment = new QuizDuelFragment();

        Bundle args = new Bundle();
        args.putString(QuizDuelFragment.DUEL_DATA_KEY, duelData.toString());
        quizDuelFragment.setArguments(args);
        return quizDuelFragment;
    }

    @Override
    protected QuizManager buildQuizManager() {
        // Reads quizConfiguration and duelQuestionCategory, which only configureWithDuelData sets,
        // so that method must run first. A missing count gives 0.
        int questionsCount = quizConfiguration.optInt(Session.CHALLENGE_QUESTIONS_COUNT_KEY);
        // The duration is stored in seconds and may be fractional, so 45.5 becomes 45500 ms. A
        // missing key makes optDouble return NaN, which the int cast turns into 0.
        long challengeDuration = (int) (quizConfiguration.optDouble(Session.CHALLENGE_DURATION_KEY) * 1000);
        this.quizManagerDuel = new QuizManagerDuel(duelData, duelQuestionCategory, questionsCount, challengeDuration, this);
        return this.quizManagerDuel;
    }

    private Drawable defaultAvatar;
    private Map<URL, ImageView> mapLoading;
    private QuestionCategory duelQuestionCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // duelData is set here, before super.onCreateView and every later step that reads it. A
        // parse failure is only printed.
        try {
            this.duelData = new JSONObject(getArguments().getString(QuizDuelFragment.DUEL_DATA_KEY));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar));
        this.mapLoading = new HashMap<URL, ImageView>();
        // The quiz settings come from the host entry nested inside data, while the opponent panel
        // is filled from the top-level opponent entry.
        configureWithDuelData(this.duelData);
        JSONObject opponentData = this.duelData.optJSONObject(QuizDuelFragment.OPPONENT_KEY);
        configureOpponentViewForDuelResponse(opponentData);
        return view;
    }

    @Override
    protected QuizProgressFragment buildProgressFragment() {
        // The progress fragment gets the top-level opponent entry. Its newInstance calls toString
        // on that entry, so the entry must be present.
        quizDuelProgressFragment = QuizDuelProgressFragment.newInstance(duelData.optJSONObject(QuizDuelFragment.OPPONENT_KEY));
        return quizDuelProgressFragment;
    }

    private void configureWithDuelData(JSONObject duelData) {
        this.duelData = duelData;
        // Walks data → duelData → host. Each level must exist: optJSONObject returns null for a
        // missing one, and the next call on it throws, uncaught here.
        this.opponentDuelData = this.duelData.optJSONObject("data").optJSONObject(QuizDuelFragment.DUEL_DATA_KEY).optJSONObject(QuizDuelFragment.HOST_KEY);
        this.quizConfiguration = this.opponentDuelData.optJSONObject(Session.CHALLENGE_QUIZ_CONFIGURATION_KEY);
        String questionCategoryID = quizConfiguration.optString(Session.CHALLENGE_QUESTION_CATEGORY_KEY);
        // quotes are doubled so the id stays inside the SQL string literal
        String escapedQuestionCategoryID = questionCategoryID.replace("'", "''");
        // The category is looked up by its uid through a raw condition string.
        QuestionCategory duelQuestionCategory = QuestionCategory.helper().buildObject("uid = '" + escapedQuestionCategoryID + "'");
        // If no category has that uid, the lookup is repeated with the condition negated, so some
        // category other than the requested one is used.
        if (duelQuestionCategory == null) {
            duelQuestionCategory = QuestionCategory.helper().buildObject("uid != '" + escapedQuestionCategoryID + "'");
        }
        this.duelQuestionCategory = duelQuestionCategory;
    }

    @Override
    protected void prepareCountDownLabelWithCaption(String caption, boolean hideOpponent) {
        super.prepareCountDownLabelWithCaption(caption, hideOpponent);
        // Shows or hides the opponent panel in step with the countdown caption.
        if (hideOpponent) {
            this.opponentView.setVisibility(View.GONE);
        } else {
            this.opponentView.setVisibility(View.VISIBLE);
        }
    }

    //opponent moves
    @Override
    public void quizManagerOpponentDidChooseWrongAnswer(QuizManagerDuel quizManagerDuel) {
        //moveOpponentDown
        this.quizDuelProgressFragment.moveOpponentCursorDown();
    }

    @Override
    public void quizManagerOpponentDidChooseCorrectAnswer(QuizManagerDuel quizManagerDuel) {
        //moveOpponentUp
        this.quizDuelProgressFragment.moveOpponentCursorUp();
    }


    @Override
    protected void displayResult() {
        // The session data upload starts before the fragment navigates away.
        SessionDataServerConnection.uploadSessionData();

        // The result screen is built from the same QuizManagerDuel that ran the quiz.
        NavigationEvent event = NavigationEvent.pushNavigationEvent(QuizDuelResultFragment.newInstance((QuizManagerDuel)getQuizManager()));
        EventBus.getDefault().post(event);
    }

    /**
     * Handles the avatar the same way as duel creation, with the responding-duel title. A missing
     * nickname throws inside the try and skips the avatar load, but the title and the panel's
     * visibility are still set.
     */
    private void configureOpponentViewForDuelResponse(JSONObject data) {
        ((TextView) this.opponentView.findViewById(R.id.fragment_quiz_opponentview_title_textview)).setText(LocalizationManager.sharedInstance().localizedString("OpponentView.respondingDuel.message"));
        try {
            TextView textView = (TextView) this.opponentView.findViewById(R.id.fragment_quiz_opponentview_name_textview);
            textView.setText(data.getString("nickname"));
            ImageView imageView = (ImageView) this.opponentView.findViewById(R.id.fragment_quiz_opponentview_avatar_imageview);
            final URL loadedURL = QuizCoreApplication.serverURL("user/" + data.optString("guid") + "/avatar");
            imageView.setImageDrawable(defaultAvatar);

            // Older URLs bound to this view are dropped, using a copy of the keys, so only the
            // newest request for the view can set its image.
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
                    // Cancelled and failed loads fall back to the default avatar, but only if
                    // their URL is still registered.
                    ImageView img = QuizDuelFragment.this.mapLoading.get(url);
                    if (img != null) {
                        img.setImageDrawable(image);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URL url) {
                    ImageView img = QuizDuelFragment.this.mapLoading.get(url);
                    if (img != null) {
                        img.setImageDrawable(QuizDuelFragment.this.defaultAvatar);
                    }
                }

                @Override
                public void onImageLoadingWillStart(URL url) {

                }

                @Override
                public void onImageFailed(URL url) {
                    ImageView img = QuizDuelFragment.this.mapLoading.get(url);
                    if (img != null) {
                        img.setImageDrawable(QuizDuelFragment.this.defaultAvatar);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.opponentView.setVisibility(View.VISIBLE);
    }

}
