/*
 * Shows the outcome of a finished duel: both players' names and avatars, a localized result
 * message and winner markers, plus a continue button that pushes the bonus screen. The duel
 * manager arrives as a parcelable argument, is written back into the saved state, and onCreateView
 * prefers that saved copy when the fragment is recreated. Avatars load asynchronously, and
 * mapLoading ties each requested URL to the ImageView it should fill, so the loader callbacks find
 * their target by URL. An exception while filling the views is printed and stops the rest of that
 * filling step.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class QuizDuelResultFragment extends Fragment {

    private static final String USER_KEY = "learner";
    /**
     * Same key is used for the arguments bundle and the saved-state bundle, so either one can
     * supply the manager.
     */
    private static final String QUIZ_MANAGER_KEY = "QuizManager";

    private QuizManagerDuel quizManager;

    private Drawable defaultUserAvatar;
    private Drawable defaultOpponentAvatar;
    /**
     * Lookup from avatar URL to the view that should show it; filled in onCreateView and read by
     * every loader callback, which does nothing when its URL has no entry.
     */
    private Map<URL, ImageView> mapLoading;

    /**
     * Use this factory rather than the constructor, because onCreate reads the manager only from
     * the arguments bundle.
     */
    public static QuizDuelResultFragment newInstance(QuizManagerDuel quizManager) {
        QuizDuelResultFragment fragment = new QuizDuelResultFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    public QuizDuelResultFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the current manager so a recreated fragment can restore it in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the manager stays null unless saved state supplies it; the try block
        // in onCreateView then catches the failure when the manager is first used.
        Bundle args = getArguments();
        if (args != null) {
            try {
                quizManager = args.getParcelable(QUIZ_MANAGER_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both defaults are decoded and rounded once per creation; they are shown while avatars
        // load and put back when a load fails or is cancelled.
        defaultUserAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_avatar));
        defaultOpponentAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar));
        mapLoading = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_duel_result, container, false);

        // Saved state overrides the manager that onCreate took from the arguments.
        if (savedInstanceState != null) {
            quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
        }

        TextView usernameTextView = (TextView) view.findViewById(R.id.fragment_quiz_duel_result_username_textview);
        TextView opponentNameTextView = (TextView) view.findViewById(R.id.fragment_quiz_duel_result_opponentname_textview);
        TextView resultTextView = (TextView) view.findViewById(R.id.fragment_quiz_duel_result_textview);
        TypefaceManager.sharedInstance().configureViewTypeface(resultTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(usernameTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentNameTextView, "FUTURA_STD");

        usernameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text").intValue());
        opponentNameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text").intValue());
        resultTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text").intValue());

        ((Button) view.findViewById(R.id.fragment_quiz_duel_result_next_screen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text").intValue());
        ((Button) view.findViewById(R.id.fragment_quiz_duel_result_next_screen_button)).setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));


        // One try block covers all data-driven filling, so an exception at any step skips the
        // remaining steps, such as the avatars or the result text. The continue button below is
        // still wired.
        try {
            usernameTextView.setText(User.currentUser().getLogin());
            opponentNameTextView.setText(quizManager.getOpponentData().getString("nickname"));

            final ImageView userImageView = (ImageView) view.findViewById(R.id.fragment_quiz_duel_result_user_avatar_imageview);
            // Avatar URLs follow the path "user/<id>/avatar": the user's uid here, the opponent's
            // "guid" field below.
            final URL userLoadedURL = QuizCoreApplication.serverURL("user/" + User.currentUser().getUid() + "/avatar");
            // The default is shown first so the view is never empty while the real image loads.
            userImageView.setImageDrawable(defaultUserAvatar);

            final ImageView opponentImageView = (ImageView) view.findViewById(R.id.fragment_quiz_duel_result_opponent_avatar_imageview);
            final URL opponentLoadedURL = QuizCoreApplication.serverURL("user/" + quizManager.getOpponentData().getString("guid") + "/avatar");
            opponentImageView.setImageDrawable(defaultOpponentAvatar);

            // Loops over a copy of the keys because entries are removed inside the loop, and
            // removing through a live HashMap key set while iterating it throws
            // ConcurrentModificationException. Any older URL pointing at either view is dropped,
            // so its callback can no longer write into that view.
            for (final URL url : new HashSet<>(mapLoading.keySet())) {
                ImageView tmp = mapLoading.get(url);
                if (tmp == userImageView) {
                    mapLoading.remove(url);
                }
                if (tmp == opponentImageView) {
                    mapLoading.remove(url);
                }
            }

            // If both URLs were equal, the second put would replace the first and both callbacks
            // would fill only opponentImageView.
            mapLoading.put(userLoadedURL, userImageView);
            mapLoading.put(opponentLoadedURL, opponentImageView);

            // The listener resolves its view through mapLoading instead of capturing
            // userImageView, so removing the mapping stops this load from changing the view.
            ImageLoader.sharedInstance().loadImage(userLoadedURL, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URL imageURL) {

                }

                @Override
                public void onImageLoaded(URL imageURL, Drawable image) {
                    ImageView img = mapLoading.get(imageURL);
                    if (img != null) {
                        img.setImageDrawable(image);
                    }
                }

                // Cancellation and failure both restore the user's default avatar.
                @Override
                public void onImageLoadingCancelled(URL imageURL) {
                    ImageView img = mapLoading.get(imageURL);
                    if (img != null) {
                        img.setImageDrawable(defaultUserAvatar);
                    }
                }

                @Override
                public void onImageFailed(URL imageURL) {
                    ImageView img = mapLoading.get(imageURL);
                    if (img != null) {
                        img.setImageDrawable(defaultUserAvatar);
                    }
                }
            });

            // Same as the user listener, except cancellation and failure restore the opponent's
            // default avatar.
            ImageLoader.sharedInstance().loadImage(opponentLoadedURL, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URL imageURL) {

                }

                @Override
                public void onImageLoaded(URL imageURL, Drawable image) {
                    ImageView img = mapLoading.get(imageURL);
                    if (img != null) {
                        img.setImageDrawable(image);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URL imageURL) {
                    ImageView img = mapLoading.get(imageURL);
                    if (img != null) {
                        img.setImageDrawable(defaultOpponentAvatar);
                    }
                }

                @Override
                public void onImageFailed(URL imageURL) {
                    ImageView img = mapLoading.get(imageURL);
                    if (img != null) {
                        img.setImageDrawable(defaultOpponentAvatar);
                    }
                }
            });

            ImageView userWinnerImageView = (ImageView) view.findViewById(R.id.fragment_quiz_duel_result_user_winner_imageview);
            ImageView opponentWinnerImageView = (ImageView) view.findViewById(R.id.fragment_quiz_duel_result_opponent_winner_imageview);

            // Win shows only the user's marker and Lose only the opponent's. Draw shows both
            // markers and Unknown shows neither.
            switch (quizManager.getDuelResult()) {
                case Unknown:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.unkown"));
                    userWinnerImageView.setVisibility(View.INVISIBLE);
                    opponentWinnerImageView.setVisibility(View.INVISIBLE);
                    break;
                case Win:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.win"));
                    userWinnerImageView.setVisibility(View.VISIBLE);
                    opponentWinnerImageView.setVisibility(View.INVISIBLE);
                    break;
                case Lose:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.lose"));
                    userWinnerImageView.setVisibility(View.INVISIBLE);
                    opponentWinnerImageView.setVisibility(View.VISIBLE);
                    break;
                case Draw:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.draw"));
                    userWinnerImageView.setVisibility(View.VISIBLE);
                    opponentWinnerImageView.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wired outside the try block so the button works even if filling failed; the same manager
        // instance is handed to the bonus screen through a navigation event posted on the
        // EventBus.
        view.findViewById(R.id.fragment_quiz_duel_result_next_screen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                NavigationEvent event = NavigationEvent.pushNavigationEvent(QuizDuelResultBonusFragment.newInstance(quizManager));
                EventBus.getDefault().post(event);
            }
        });

        return view;
    }
}
