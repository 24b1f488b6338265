/*
 * This screen starts a duel by letting the player choose between a friend and a random opponent.
 * The friend button pushes the friends list through an event bus navigation event. The random
 * button asks the server for an opponent while a non-cancelable progress dialog blocks the screen.
 * With the multiCategories configuration on, it then pushes the theme screen with the opponent.
 * Otherwise it asks for confirmation and pushes duel creation with a random category. Server
 * errors show a localized alert, and the progress dialog is dismissed in the request's finally
 * action.
 */
package com.cylelix.quiz.core.duel.finder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.duel.finder.friends.DuelFriendsFragment;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.theme.ThemeDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * The fragment itself is the click listener for both choice buttons and tells them apart by view
 * id.
 */
public class DuelFinderFragment extends Fragment implements View.OnClickListener {

    /**
     * The arguments bundle is empty; the fragment needs no input.
     */
    public static DuelFinderFragment newInstance() {
        DuelFinderFragment fragment = new DuelFinderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_duel_finder, container, false);

        final TextView duelFinderTitleTextView = (TextView) view.findViewById(R.id.fragment_duel_finder_title_textview);
        final TextView duelFinderCaptionTextView = (TextView) view.findViewById(R.id.fragment_duel_finder_caption_textView);
        final Button friendButton = (Button) view.findViewById(R.id.fragment_duel_finder_friend_button);
        final Button randomButton = (Button) view.findViewById(R.id.fragment_duel_finder_random_button);

        // Both buttons route to onClick below instead of separate listeners.
        friendButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);

        duelFinderTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.title"));
        duelFinderCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.findPlayer.caption"));
        friendButton.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.friendsButton.title"));
        randomButton.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.randomButton.title"));

        TypefaceManager.sharedInstance().configureViewTypeface(duelFinderTitleTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(duelFinderCaptionTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(friendButton, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(randomButton, "FUTURA_STD");

        duelFinderTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        duelFinderCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        friendButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
        randomButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));

        return view;
    }

    @Override
    public void onClick(View view) {
        // The button sound plays after the id dispatch for every click that reaches here,
        // including an id that matches neither branch.
        int viewId = view.getId();
        if (viewId == R.id.fragment_duel_finder_friend_button) {
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(DuelFriendsFragment.newInstance()));
        } else if (viewId == R.id.fragment_duel_finder_random_button) {
            searchRandomOpponent();
        }
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
    }

    private void searchRandomOpponent() {
        // Passing true and false makes the dialog indeterminate and not cancelable, so the user
        // cannot dismiss it while the request is pending.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                LocalizationManager.sharedInstance().localizedString("globals.info"),
                LocalizationManager.sharedInstance().localizedString("globals.loading"),
                true, false);
        progressDialog.show();
        // The success, error and finally actions are passed in that order. Only the finally action
        // dismisses the progress dialog.
        DuelServerConnection.findRandomOpponent(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // optJSONObject returns null when "response" is missing or is not an object, so
                // startDuelWithOpponent can receive null.
                startDuelWithOpponent(jsonData.optJSONObject("response"));
            }
        }, new ServerConnectionRequestErrorAction() {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {
                AlertsUtils.sharedInstance().showAlertError(
                        getActivity(),
                        LocalizationManager.sharedInstance().localizedString("globals.duel.standard.error.message"));
            }
        }, new ServerConnectionRequestFinallyAction() {
            @Override
            public void execute(ServerConnectionRequest request) {
                progressDialog.dismiss();
            }
        });
    }

    private void startDuelWithOpponent(final JSONObject opponentData) {
        // The configuration value is cast to Boolean and unboxed, so a null value throws
        // NullPointerException and a non-Boolean value throws ClassCastException.
        if((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories"))
        {
            // With several categories, the theme screen receives the opponent data so the player
            // can choose a category before the duel is created.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeDuelFragment.newInstance(opponentData)));
        }
        else
        {
            // With a single category, the player confirms the random opponent before the duel is
            // created.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.title"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.random.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                        // Declining only closes the dialog, and the player stays on the finder
                        // screen.
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // On confirmation, a random category and the opponent data go to duel
                            // creation, and then the dialog is closed.
                            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelCreationFragment.newInstance(QuestionCategory.randomCategory(), opponentData)));
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        }
    }
}
