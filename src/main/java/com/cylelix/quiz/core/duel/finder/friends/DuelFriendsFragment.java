/*
 * Shows the current user's friends list, lets them start a duel with a friend by tapping a row,
 * add a friend from the first row, or remove one with a long press. onResume wires the list
 * listeners, registers on the EventBus and calls refreshData, which fetches the list from the
 * server and rebuilds the adapter. Add and remove calls go through FriendsServerConnection and
 * then reload the list through refreshData. The fields currentRequestUID, running,
 * loadedFriendsData and progress are shared by the lifecycle methods and the server callbacks.
 * Callbacks only touch the views while running is true, so a response that arrives after onStop
 * does not update the list or progress bar.
 */
package com.cylelix.quiz.core.duel.finder.friends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.FriendsServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.UserProfileServerConnection;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.theme.ThemeDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ListFragment whose list rows are friend JSONObjects from DuelFriendsFragmentFriendAdapter, with
 * row 0 handled apart as the add-friend entry.
 */
public class DuelFriendsFragment extends ListFragment {
    private static final String LIST_KEY = "list";
    /**
     * Token of the latest friends-list request; callbacks carrying any other token are ignored, so
     * only the newest response updates the list.
     */
    private String currentRequestUID;
    /**
     * True from onResume until onStop; the server callbacks and loading-indicator helpers check it
     * before touching views.
     */
    private boolean running;
    /**
     * Last friends array received from the server, kept on the fragment so that onResume can
     * rebuild the adapter with it before a new load returns; it is null until the first successful
     * load.
     */
    private JSONArray loadedFriendsData;
    /**
     * Looked up in onCreateView; shown while refreshData runs and hidden when it ends.
     */
    private ProgressBar progress;

    /**
     * Factory that attaches an empty arguments Bundle; the fragment reads no arguments.
     */
    public static DuelFriendsFragment newInstance() {
        DuelFriendsFragment fragment = new DuelFriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the custom layout and styles the title and caption with the typeface,
        // navigation-bar text colour and localized strings from the shared managers.
        View view = inflater.inflate(R.layout.fragment_duel_friends, container, false);
        TextView fragmentTitleTextView = (TextView) view.findViewById(R.id.fragment_duel_friends_title_textview);
        TextView fragmentCaptionTextView = (TextView) view.findViewById(R.id.fragment_duel_friends_caption_textView);
        TypefaceManager.sharedInstance().configureViewTypeface(fragmentTitleTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(fragmentCaptionTextView, "FUTURA_STD");
        fragmentTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        fragmentCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        fragmentTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.title"));
        fragmentCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.caption"));
        progress = (ProgressBar)view.findViewById(R.id.fragment_duel_friends_progress);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the profile connection to refresh user information each time the fragment returns
        // to the foreground.
        UserProfileServerConnection.refreshUserInformation(true);
        // Casts the list's empty view to TextView, so the layout must supply a TextView as the
        // empty view; it shows the localized no-friends message.
        TypefaceManager.sharedInstance().configureViewTypeface((TextView)getListView().getEmptyView(), "FUTURA_STD");
        ((TextView)getListView().getEmptyView()).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.special.text"));
        ((TextView)getListView().getEmptyView()).setText(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.noFriends.message"));
        // Set before registering and before refreshData, so the first load's callbacks and
        // showLoadingIndicator are allowed to update the views.
        running = true;
        // Registration is paired with the unregister in onPause, so onEventMainThread only
        // receives events while the fragment is resumed.
        EventBus.getDefault().register(this);
        // Fills the list right away from the cached array, so a returning user sees the previous
        // list while refreshData reloads it.
        getListView().setAdapter(new DuelFriendsFragmentFriendAdapter(getActivity(),loadedFriendsData));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The first row is the add-friend entry: tapping it starts addFriend() instead of
                // a duel.
                if (position == 0)
                {
                    addFriend();
                }
                else {
                    JSONObject friend = (JSONObject) getListView().getAdapter().getItem(position);
                    if (friend != null) {
                        // A friend with no "guid" yields an empty string and the tap is ignored,
                        // with no sound and no navigation.
                        String uid = friend.optString("guid", "");
                        if (uid.length() != 0) {
                            SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                            // With multiple categories, the friend is passed to ThemeDuelFragment
                            // to pick a theme; otherwise a confirmation dialog starts a duel in a
                            // random category.
                            boolean multiCategories = (boolean)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories");
                            if (multiCategories) {
                                EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeDuelFragment.newInstance(friend)));
                        }
                            else {
                                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pushes the duel creation screen with a random category
                                        // and the tapped friend JSON, tagging the transaction with
                                        // the quiz back-stack code.
                                        EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelCreationFragment.newInstance(QuestionCategory.randomCategory(), friend), QuizFragment.BACKSTACK_CODE));
                                    }
                                };

                                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.title"))
                                        .setMessage(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.message"))
                                        .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), noListener)
                                        .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), yesListener).create().show();
                            }
                        }
                    }
                }
            }
        });
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Row 0 (add friend) cannot be removed; the long click is still consumed by the
                // return true below.
                if (position != 0) {
                    JSONObject json = (JSONObject) getListView().getAdapter().getItem(position);
                    if (json != null) {
                        String uidEntry = json.optString("guid", "");
                        // The current user's own entry is skipped, so it never offers removal; for
                        // any other guid, a confirmation dialog is shown and OK calls
                        // removeFriend.
                        if (!uidEntry.equals(User.currentUser().getUid())) {
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes the row position as well as the guid, so removeFriend
                                    // can drop that row locally before the reload finishes.
                                    removeFriend(uidEntry, position);
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                                    .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.removeFriend.message"))
                                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), okListener).create().show();
                        }
                    }
                }
                // Returning true marks the long press as handled, so the normal item click does
                // not also fire.
                return true;
            }
        });
        // Without a user id the server cannot return a friends list, so no request is made and the
        // indicator is simply hidden.
        if (User.currentUser().getUid() != null) {
            refreshData();
        }
        else {
            hideLoadingIndicator();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters in onPause rather than onStop to match the register call in onResume;
        // running stays true until onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        running = false;
    }
    /**
     * Starts an asynchronous friends-list fetch and records its token, so overlapping calls (for
     * example one from onResume and one after adding a friend) let only the last issued request
     * update the UI.
     */
    private void refreshData() {
        showLoadingIndicator();
        // The token is the current time in milliseconds, e.g. "1700000000123"; a later call
        // overwrites currentRequestUID and makes earlier callbacks no-ops.
        String requestUID = Long.toString(new Date().getTime());
        currentRequestUID = requestUID;
        DuelServerConnection.friendsList(requestUID, new ServerConnectionRequestUIDSuccessAction() {

            @Override
            public void execute(String requestUID, ServerConnectionRequest request, JSONObject data, Response response) {
                if (currentRequestUID.equals(requestUID)) {
                    // Expects the body to look like {"response":{"list":[...]}}; if "list" is
                    // absent, optJSONArray returns null and that null is cached.
                    loadedFriendsData = data.optJSONObject("response").optJSONArray("list");
                    // The cached data is always updated, but the adapter is replaced only while
                    // the fragment is running, so the next onResume shows the new data.
                    if (running) getListView().setAdapter(new DuelFriendsFragmentFriendAdapter(getActivity(), loadedFriendsData));
                    hideLoadingIndicator();
                }
            }
        }, new ServerConnectionRequestUIDErrorAction() {

            @Override
            public void execute(String requestUID, ServerConnectionRequest request,
                                Response response, String responseString, Exception exception) {
                if (currentRequestUID.equals(requestUID)) {
                    // On failure the old list stays in the adapter and the progress bar is just
                    // hidden.
                    showLoadingError();
                }
            }
        }, new ServerConnectionRequestUIDFinallyAction() {

            @Override
            public void execute(String requestUID, ServerConnectionRequest request) {
                if (currentRequestUID.equals(requestUID)) {
                    // The finally callback hides the indicator once more for the current request,
                    // whatever the outcome.
                    hideLoadingIndicator();
                }
            }
        });
    }

    /**
     * Entry point of the add-friend flow, and also the place that the login callback and the
     * validation dialogs return to, so each retry begins with the login check again.
     */
    private void addFriend() {
        // A user without an id must log in first; the OK button posts a login-update event whose
        // success callback runs addFriend() again, so the flow resumes after login.
        if (User.currentUser().getUid() == null) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();

                    event.setSuccessCallback(new Runnable() {

                        @Override
                        public void run() {
                            addFriend();
                        }
                    });
                    EventBus.getDefault().post(event);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("QuizResultViewController.userNameMissing.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), okListener).create().show();
        }
        else {
            // An empty sharing URL means sharing is not offered, so the user goes straight to
            // typing a friend's login; otherwise they choose between typing a login (yes) and
            // sharing the app (no).
            String sharingApplication = (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL");
            if (sharingApplication.length() == 0) {
                askFriendLogin();
            }
            else {
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askFriendLogin();
                    }
                };

                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posts a share-application intent event instead of adding a friend by
                        // name.
                        EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                        .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.chooseHowToAddFriend.message"))
                        .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), noListener)
                        .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), yesListener).create().show();
            }
        }
    }

    /**
     * Shows a dialog with a text field for the friend's login and checks the entry when OK is
     * pressed.
     */
    private void askFriendLogin() {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_textview_input, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.addFriend.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setView(layout);
        // The field is looked up before the OK listener is built because the listener reads its
        // text when the button is pressed.
        final TextView inputView = (TextView) layout.findViewById(R.id.dialog_textview_input_textview);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks in order: empty entry, then the user's own login compared without regard
                // to case (e.g. "Bob" against "bob" is refused), then sends the request.
                if (inputView.getText().length() == 0) {
                    notifyIncorrectLogin();
                }
                else if (inputView.getText().toString().equalsIgnoreCase(User.currentUser().getLogin())) {
                    notifyCannotAddYourself();
                }
                else {
                    addFriend(inputView.getText().toString());
                }
            }
        };
        builder.setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), okListener).create().show();
    }

    /**
     * Reports an empty login; OK restarts the whole flow through addFriend(), while Cancel ends
     * it.
     */
    private void notifyIncorrectLogin() {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                addFriend();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.friendNameEmpty.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), okListener).create().show();
    }

    /**
     * Reports an attempt to add oneself; OK restarts the add-friend flow from the login check,
     * while Cancel ends it.
     */
    private void notifyCannotAddYourself() {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                addFriend();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.cantAddYourselfError.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), okListener).create().show();
    }

    /**
     * Sends the add request for the given login behind a modal progress dialog (indeterminate, not
     * cancelable) that the finally callback dismisses on every outcome.
     */
    private void addFriend(final String pseudo) {
        GATracker.sharedInstance().trackUIEvent("friendAdded");
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"),
                LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();
        FriendsServerConnection.addFriend(pseudo, new ServerConnectionRequestSuccessAction() {

            @Override
            public void execute(ServerConnectionRequest request, JSONObject data, Response response) {
                // After a successful add the whole list is fetched again, not patched locally.
                refreshData();
            }
        }, new ServerConnectionRequestErrorAction() {

            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception error) {
                // An HTTP 404 means the login was not found; response is null when no HTTP reply
                // exists, which falls through to the generic update-failed alert.
                if (response != null && response.code() == 404) {
                    notifyPseudoUnknown();
                }
                else {
                    AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                }
            }
        }, new ServerConnectionRequestFinallyAction() {

            @Override
            public void execute(ServerConnectionRequest request) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Removes the friend with the given guid on the server, then drops the row at position from
     * the captured adapter and reloads the list.
     */
    private void removeFriend(final String uid, final int position) {
        GATracker.sharedInstance().trackUIEvent("friendRemoved");
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"),
                LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();
        // The list pressed: a refresh may put another one in its place meanwhile.
        final DuelFriendsFragmentFriendAdapter adapter = (DuelFriendsFragmentFriendAdapter) getListView().getAdapter();
        FriendsServerConnection.removeFriend(uid, new ServerConnectionRequestSuccessAction() {

            @Override
            public void execute(ServerConnectionRequest request, JSONObject data, Response response) {
                // Drops the row locally first so it disappears at once; refreshData then replaces
                // the adapter with the server's list.
                adapter.removeFriend(position);
                refreshData();
            }
        }, new ServerConnectionRequestErrorAction() {

            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception error) {
                // On failure the row stays in the list and a generic update-failed alert is shown.
                AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
            }
        }, new ServerConnectionRequestFinallyAction() {

            @Override
            public void execute(ServerConnectionRequest request) {
                // Dismissed in the finally callback so the modal dialog closes on both success and
                // error.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Called for a 404 on add: with no sharing URL it only informs the user, otherwise OK offers
     * to share the app with the unknown friend.
     */
    private void notifyPseudoUnknown() {
        String sharingApplication = (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL");
        if (sharingApplication.length() == 0) {
            AlertsUtils.sharedInstance().showAlertInfo(getActivity(), LocalizationManager.sharedInstance().localizedString("RootViewController.friendUnknown.message"));
        }
        else {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.pseudoUnknown.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), okListener).create().show();
        }
    }

    /**
     * Each indicator helper changes visibility only while running, so callbacks that arrive after
     * onStop leave the view alone.
     */
    private void showLoadingIndicator() {
        if (running) progress.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar in the same way as hideLoadingIndicator; no separate error view is
     * shown.
     */
    private void showLoadingError() {
        if (running) progress.setVisibility(View.INVISIBLE);
    }

    private void hideLoadingIndicator() {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not
        // shift when loading ends.
        if (running) progress.setVisibility(View.INVISIBLE);
    }

    /**
     * The greenrobot EventBus calls this on the main thread for every posted event while the
     * fragment is registered; only UserProfileEvent is acted on here.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof UserProfileEvent) {
            // An avatar update or a pseudo update each trigger a new friends-list fetch; any other
            // profile event type is ignored.
            if (((UserProfileEvent) event).getEventType() == UserProfileEvent.UserProfileEventType.UserAvatarUpdated) {
                refreshData();
            }
            if (((UserProfileEvent) event).getEventType() == UserProfileEvent.UserProfileEventType.UserPseudoUpdated) {
                refreshData();
            }
        }
    }
}
