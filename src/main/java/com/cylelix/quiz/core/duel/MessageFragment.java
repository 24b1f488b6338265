/*
 * Shows the duel opponent's name and avatar and lets the player type a short message for them. On
 * continue, it stores the message in the session, saves and uploads the session, and moves on to
 * the next result screen. The quiz manager arrives as a parcelable argument and is re-read from
 * saved state when the fragment is recreated. It is the single source for opponent data, session
 * data, won badges and the level-change flag. The avatar load is tracked through mapLoading, which
 * maps each requested URL to the image view that should receive the result, so every loader
 * callback finds its view by URL.
 */
package com.cylelix.quiz.core.duel;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuelCreation;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.result.LevelUpFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.result.WonBadgeFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Used at the end of a duel-creation flow; nothing here runs until the continue button is tapped,
 * so the fragment can be left without any upload.
 */
public class MessageFragment extends Fragment {

    /**
     * Same key for the creation arguments and the saved instance state, so both restore paths read
     * the quiz manager the same way.
     */
    private static final String QUIZ_MANAGER_KEY = "QuizManager";
    private static final String USER_KEY = "learner";

    private QuizManagerDuelCreation quizManager;
    /**
     * Holds at most one URL per image view, because onCreateView removes any earlier entry for the
     * avatar view before adding the new one.
     */
    private Map<URL, ImageView> mapLoading;
    /**
     * Shows how many characters remain, as updated by textEditorWatcher.
     */
    private TextView countTextView;
    /**
     * Built once per fragment creation; it is shown before the download finishes and again when
     * the download is cancelled or fails.
     */
    private Drawable defaultAvatar;

    /**
     * The quiz manager is stored as a parcelable under QUIZ_MANAGER_KEY, and onCreate reads it
     * back from there.
     */
    public static MessageFragment newInstance(QuizManagerDuelCreation quizManager) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreateView can take the quiz manager from saved state after the
        // activity is recreated.
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, quizManager stays null unless saved state supplies it later in
        // onCreateView.
        if (null != args) {
            quizManager = args.getParcelable(QUIZ_MANAGER_KEY);
        }

        // The opponent placeholder image is decoded from resources and wrapped in RoundedDrawable
        // so it matches the shape of loaded avatars.
        defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar));
        mapLoading = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        countTextView = (TextView) view.findViewById(R.id.fragment_message_message_input_count_textview);

        // A saved quiz manager replaces the one read from the arguments in onCreate.
        if(savedInstanceState != null) {
            quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
        }

        final TextView captionTextView = (TextView) view.findViewById(R.id.fragment_message_caption_textview);
        final TextView opponentNameTextView = (TextView) view.findViewById(R.id.fragment_message_opponent_name_textview);

        captionTextView.setText(LocalizationManager.sharedInstance().localizedString("MessageViewController.duel.opponent.title"));
        ((Button)view.findViewById(R.id.fragment_message_nextscreen_button)).setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));

        TypefaceManager.sharedInstance().configureViewTypeface(captionTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentNameTextView, "FUTURA_BOLD");

        // on utilise la couleur "about"
        captionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));
        opponentNameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));
        ((Button) view.findViewById(R.id.fragment_message_nextscreen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        EditText editView = ((EditText) view.findViewById(R.id.fragment_message_message_input_textview));
        editView.setHint(LocalizationManager.sharedInstance().localizedString("MessageViewController.placeholder.caption"));
        editView.addTextChangedListener(textEditorWatcher);

        // Any exception while reading opponent data or starting the load is swallowed here. If it
        // happens before the default avatar is set, the name and avatar stay as the layout left
        // them.
        try {
            // On recupere les infos de l'adversaire
            opponentNameTextView.setText(quizManager.getOpponentData().getString("nickname"));
            ImageView imageView = (ImageView) view.findViewById(R.id.fragment_message_opponent_avatar_imageview);
            URL loadedURL = QuizCoreApplication.serverURL("user/" + quizManager.getOpponentData().optString("guid") + "/avatar");

            // The default is set first so the view never shows a stale image while the download
            // runs.
            imageView.setImageDrawable(defaultAvatar);
            // clean mapLoading prior to adding image view
            for (URL url : new HashSet<URL>(mapLoading.keySet())) {
                ImageView tmp = mapLoading.get(url);
                if (tmp == imageView) {
                    mapLoading.remove(url);
                }
            }
            // Example: if URL A was mapped to this view and the view now asks for URL B, A's entry
            // is gone, so a late result for A finds no view and cannot overwrite B.
            mapLoading.put(loadedURL, imageView);
            ImageLoader.sharedInstance().loadImage(loadedURL, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URL url) {
                    // nothing to do
                }

                @Override
                public void onImageLoaded(URL url, Drawable drawable) {
                    // Null means this URL no longer owns a view, so a stale result is dropped.
                    ImageView img = mapLoading.get(url);
                    if (null != img) {
                        img.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URL url) {
                    // A cancelled load falls back to the rounded default avatar.
                    ImageView img = mapLoading.get(url);
                    if (null != img) {
                        img.setImageDrawable(MessageFragment.this.defaultAvatar);
                    }
                }

                @Override
                public void onImageFailed(URL url) {
                    ImageView img = mapLoading.get(url);
                    if (null != img) {
                        img.setImageDrawable(MessageFragment.this.defaultAvatar);
                    }
                }
            });
        } catch (Exception e) {
            // ne rien faire
        }

        view.findViewById(R.id.fragment_message_nextscreen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayResult();
            }
        });

        return view;
    }

    /**
     * The order matters: the message and upload flag go on the session before it is saved and
     * uploaded, and navigation is posted last.
     */
    private void displayResult()
    {
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
        /**
         * on recupere les donnees
         */
        Session session = quizManager.getSessionData();

        EditText textView = (EditText) getView().findViewById(R.id.fragment_message_message_input_textview);
        // message vide : on utilise le placeholder
        if(textView.getText().length() == 0)
        {
            session.setDuelMessage(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.message.placeholder.caption"));
        }
        else
        {
            session.setDuelMessage(textView.getText().toString());
        }

        // Set before saving so the saved session holds both the message and the upload flag.
        session.setCanBeUploaded(true);

        Session.helper().saveObject(session);

        /**
         * on envoie la mise a jour sur le serveur
         */
        SessionDataServerConnection.uploadSessionData();

        /**
         * on gere l'etape de badges
         */
        NavigationEvent event;

        // Won badges take precedence, starting at badge index 0. The level-up screen comes next,
        // and the plain result screen, pushed with a tag, is the fallback.
        if (quizManager.getWonBadges().size() > 0) {
            event = NavigationEvent.pushNavigationEvent(WonBadgeFragment.newInstance(quizManager, 0));
        } else {
            if (quizManager.getUserDidChangeLevel())
            {
                event = NavigationEvent.pushNavigationEvent(LevelUpFragment.newInstance(quizManager));
            }
            else
            {
                event = NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), "QuizResultFragment");
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Example: after 37 typed characters the counter reads "#63", which is 100 minus the current
     * length. Nothing here clamps the value.
     */
    private final TextWatcher textEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // on met a jour le count
            MessageFragment.this.countTextView.setText("#" + String.valueOf(100 - s.length()));
        }
        public void afterTextChanged(Editable s) {}
    };

}
