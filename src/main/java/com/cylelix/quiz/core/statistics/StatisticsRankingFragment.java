/*
 * Shows the player's friend ranking as a list and lets them add friends by login with a tap on the
 * first row, or remove a friend with a long press on any other row. Loading takes two steps:
 * refreshData uploads session data, and on success refreshRanking fetches the rank list into
 * loadedRankingData and wraps it in a new adapter. Each refresh stamps currentRequestUID with a
 * millisecond timestamp, and callbacks compare their captured id against it, so only the newest
 * refresh touches the UI. The running flag, set in onResume and cleared in onStop, gates every
 * view update made from server callbacks. Registration on the event bus, from onResume to onPause,
 * brings in localization and user-profile events that relabel the list or reload it.
 */
package com.cylelix.quiz.core.statistics;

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
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.FriendsServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.RankingServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.UserProfileServerConnection;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsRankingFragment extends ListFragment
{

    private static final String LIST_KEY = "list";

    /**
     * Id of the newest refresh. A refresh started at time 1000 and another at 1005 leave this at
     * "1005", so callbacks still carrying "1000" compare unequal and are ignored.
     */
    private String currentRequestUID; // used to detect concurrent server requests collisions

    /**
     * True from onResume until onStop. The progress-bar helpers and the adapter swap after a
     * ranking download act only while it is true, so a response that arrives after the fragment
     * stopped leaves its views alone.
     */
    private boolean running;
    /**
     * Last ranking array received, kept across pause and resume so onResume and
     * refreshLocalization can fill the list at once while a new download runs. It is null until
     * the first successful load.
     */
    private JSONArray loadedRankingData;

    /**
     * Bound in onCreateView and toggled only through the three loading helpers at the end of the
     * class.
     */
    private ProgressBar progress;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment StatisticsRankingFragment.
     */
    public static StatisticsRankingFragment newInstance()
    {
        StatisticsRankingFragment fragment = new StatisticsRankingFragment();
        return fragment;
    }

    public StatisticsRankingFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_statistics_ranking, container, false);

        progress = (ProgressBar) v.findViewById(R.id.fragment_statistics_ranking_progress);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        GATracker.sharedInstance().trackView("Ranking");

        refreshLocalization();
        // The list's empty view is shown when the adapter has no rows; the cast requires the
        // layout to provide a TextView there.
        TypefaceManager.sharedInstance().configureViewTypeface((TextView) getListView().getEmptyView(), "FUTURA_STD");

        // Starts a refresh of the player's own profile, separate from the ranking refresh below.
        UserProfileServerConnection.refreshUserInformation(true);

        ((TextView) getListView().getEmptyView()).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.special.text").intValue());

        // Set before any refresh starts, because the loading helpers do nothing while it is false.
        running = true;

        // Paired with the unregister in onPause, so the onEventMainThread handlers only run while
        // the fragment is in the foreground.
        EventBus.getDefault().register(this);

        // Shows the cached ranking right away; the download started below replaces it when it
        // succeeds.
        getListView().setAdapter(new StatisticsRankingFragmentMapAdapter(getActivity(), loadedRankingData));

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Only the first row reacts to a tap, by opening the add-friend flow; taps on
                // ranking rows do nothing.
                if (position == 0) {
                    addFriend();
                }
            }
        });

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id)
            {
                // Long presses on the first row are ignored, and so are rows whose adapter item is
                // null.
                if (position != 0) {
                    final JSONObject item = (JSONObject) getListView().getAdapter().getItem(position);
                    if (item != null) {
                        // A row without "guid" yields "", which then goes to the confirmation
                        // below like any other id; the player's own row is skipped, so they cannot
                        // remove themselves.
                        final String friendUID = item.optString("guid", "");
                        if (!friendUID.equals(User.currentUser().getUid())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                                    .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.removeFriend.message"))
                                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            // position is captured as final so the confirmed
                                            // removal targets the same row index that was pressed.
                                            removeFriend(friendUID, position);
                                        }
                                    }).create().show();
                        }
                    }
                }
                // Returning true consumes the long press, so it is not also handled as a plain
                // item click.
                return true;
            }
        });

        // Without a uid no ranking request is made; the indicator is just hidden, which works
        // because running was set above.
        if (User.currentUser().getUid() != null) {
            refreshData();
        }
        else {
            hideLoadingIndicator();
        }
    }

    /**
     * Delivered on the main thread whenever the language changes, so the empty-view text and the
     * rows are rebuilt in the new language.
     */
    public void onEventMainThread(LocalizationEvent event)
    {
        refreshLocalization();
    }

    /**
     * Installing a fresh adapter over the cached data forces every visible row to be rebuilt.
     */
    private void refreshLocalization()
    {
        ((TextView) getListView().getEmptyView()).setText(LocalizationManager.sharedInstance().localizedString("RankingViewController.noFriends.message"));
        getListView().setAdapter(new StatisticsRankingFragmentMapAdapter(getActivity(), loadedRankingData));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // After this no bus events arrive, although running stays true until onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // From here on, server callbacks still update loadedRankingData but no longer touch the
        // views.
        running = false;
    }

    private void refreshData()
    {
        showLoadingIndicator();
        // Millisecond time as text, e.g. "1005"; it identifies this refresh through both server
        // calls.
        final String requestUID = Long.toString((new Date()).getTime()); // UID: timestamp of the current time
        // Overwriting the field makes every refresh still in flight stale, so its callbacks drop
        // their results.
        currentRequestUID = requestUID; // current uid
        // The ranking request starts only after the session upload succeeds; no finally action is
        // passed for this call.
        SessionDataServerConnection.uploadSessionData(new ServerConnectionRequestSuccessAction()
        {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response)
            {
                // A stale upload result is dropped, so an older refresh never starts a second
                // ranking request.
                if (currentRequestUID.equals(requestUID)) {
                    refreshRanking(requestUID);
                }
            }
        }, new ServerConnectionRequestErrorAction()
        {

            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception)
            {
                // Only the current refresh reports the failure; the ranking step is never reached
                // in this case.
                if (currentRequestUID.equals(requestUID)) {
                    hideLoadingIndicator();
                    showLoadingError();
                }
            }
        }, null);

    }

    /**
     * The id is handed to RankingServerConnection, which passes it back to each callback as
     * requestUID; that value is compared against currentRequestUID.
     */
    private void refreshRanking(final String rankingRequestUID)
    {
        RankingServerConnection.refreshUserRank(rankingRequestUID, new ServerConnectionRequestUIDSuccessAction()
        {
            @Override
            public void execute(String requestUID, ServerConnectionRequest request, JSONObject jsonData, Response response)
            {
                if (currentRequestUID.equals(requestUID)) {
                    // The list sits at response.list in the JSON. It is stored even while stopped,
                    // so the next onResume shows it.
                    loadedRankingData = jsonData.optJSONObject("response").optJSONArray("list");

                    // The adapter is replaced only while the fragment is running.
                    if (running) {
                        getListView().setAdapter(new StatisticsRankingFragmentMapAdapter(getActivity(), loadedRankingData));
                    }

                    hideLoadingIndicator();
                }
            }
        }, new ServerConnectionRequestUIDErrorAction()
        {
            @Override
            public void execute(String requestUID, ServerConnectionRequest request, Response response, String responseString, Exception exception)
            {
                if (currentRequestUID.equals(requestUID)) {
                    // Hides the bar; no dialog is raised for a failed ranking download.
                    showLoadingError();
                }
            }
        }, new ServerConnectionRequestUIDFinallyAction()
        {
            @Override
            public void execute(String requestUID, ServerConnectionRequest request)
            {
                // The finally callback hides the indicator again for the current refresh, whatever
                // the outcome.
                if (currentRequestUID.equals(requestUID)) {
                    hideLoadingIndicator();
                }
            }
        });
    }

    private void addFriend()
    {
        // Without a uid the player must log in first. The success callback re-enters addFriend, so
        // the flow resumes after login and then passes this check.
        if (User.currentUser().getUid() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.userNameMissing.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();
                            event.setSuccessCallback(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    addFriend();
                                }
                            });
                            EventBus.getDefault().post(event);
                        }
                    }).create().show();
        }
        else {
            // An empty sharing URL skips the choice and asks for a login directly. Otherwise "yes"
            // asks for a login and "no" posts a request to share the application.
            if (((String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL")).length() == 0) {
                askFriendLogin();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                        .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.chooseHowToAddFriend.message"))
                        .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                            }
                        }).setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        askFriendLogin();
                    }
                }).create().show();
            }
        }
    }

    private void askFriendLogin()
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the view belongs to the dialog, not to this
        // fragment's layout.
        View contentView = inflater.inflate(R.layout.dialog_textview_input, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.addFriend.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setView(contentView);

        // Declared final so the OK handler can read what was typed when the button is pressed.
        final TextView inputView = (TextView) contentView.findViewById(R.id.dialog_textview_input_textview);
        builder.setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // An empty login shows a notice whose OK button restarts the whole add-friend
                // flow.
                if (inputView.getText().length() == 0) {
                    notifyIncorrectLogin();
                }
                else {
                    // The check ignores case, so "Bob" is rejected when the player's own login is
                    // "bob".
                    if (inputView.getText().toString().equalsIgnoreCase(User.currentUser().getLogin())) {
                        notifyCannotAddYourself();
                    }
                    else {
                        addFriend(inputView.getText().toString());
                    }
                }
            }
        }).create().show();
    }

    /**
     * Its OK button calls addFriend(), so the uid and sharing-URL checks run again before the
     * login prompt returns.
     */
    private void notifyIncorrectLogin()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.friendNameEmpty.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        addFriend();
                    }
                }).create().show();
    }

    /**
     * Shown when the typed login matches the player's own; OK restarts the add-friend flow, the
     * same way as notifyIncorrectLogin.
     */
    private void notifyCannotAddYourself()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.cantAddYourselfError.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        addFriend();
                    }
                }).create().show();
    }

    private void addFriend(String friendLogin)
    {
        // Recorded before the request is sent, so failed attempts are counted as well.
        GATracker.sharedInstance().trackUIEvent("friendAdded");

        // Indeterminate and not cancelable, so the player cannot interact until the finally action
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();

        FriendsServerConnection.addFriend(friendLogin, new ServerConnectionRequestSuccessAction()
        {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response)
            {
                // On success the whole two-step refresh runs, so the new friend appears with
                // current ranks.
                refreshData();
            }
        }, new ServerConnectionRequestErrorAction()
        {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception)
            {
                // A 404 means the login is unknown. A null response or any other status gets the
                // generic update-failed alert.
                if ((response != null) && (response.code() == 404)) {
                    notifyPseudoUnknown();
                }
                else {
                    AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                }

            }
        }, new ServerConnectionRequestFinallyAction()
        {
            @Override
            public void execute(ServerConnectionRequest request)
            {
                // Dismissed here after both success and error, so the modal dialog never stays on
                // screen.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * position is the adapter index from the long press; the server call uses the friend's uid.
     */
    private void removeFriend(String friendUID, final int position)
    {
        GATracker.sharedInstance().trackUIEvent("friendRemoved");

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();
        // The list pressed: a refresh may put another one in its place meanwhile.
        final StatisticsRankingFragmentMapAdapter adapter = (StatisticsRankingFragmentMapAdapter) getListView().getAdapter();

        FriendsServerConnection.removeFriend(friendUID, new ServerConnectionRequestSuccessAction()
        {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response)
            {
                // The row is removed from the adapter captured at press time. The refresh that
                // follows installs a new adapter anyway.
                adapter.removeFriend(position);
                refreshData(); // to have updated ranks
            }
        }, new ServerConnectionRequestErrorAction()
        {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception)
            {
                // On failure nothing is removed locally, so the list still shows the friend.
                AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
            }
        }, new ServerConnectionRequestFinallyAction()
        {
            @Override
            public void execute(ServerConnectionRequest request)
            {
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Handles an unknown login. With no sharing URL it is a plain notice; otherwise OK posts a
     * request to share the application so the friend can join.
     */
    private void notifyPseudoUnknown()
    {
        if (((String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL")).length() == 0) {
            AlertsUtils.sharedInstance().showAlertInfo(getActivity(), LocalizationManager.sharedInstance().localizedString("RootViewController.friendUnknown.message"));
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.pseudoUnknown.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                        }
                    }).create().show();
        }
    }

    /**
     * Each of the three helpers below acts only while running, so callbacks arriving after onStop
     * never touch the progress bar.
     */
    private void showLoadingIndicator()
    {
        if (running) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same visible effect as hideLoadingIndicator: the bar becomes invisible.
     */
    private void showLoadingError()
    {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    private void hideLoadingIndicator()
    {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives other objects posted on the bus while the fragment is registered. Only
     * UserProfileEvent avatar or pseudo updates act, and each starts a full refreshData so the
     * changed name or picture shows in the ranking.
     */
    public void onEventMainThread(Object event)
    {
        if (event instanceof UserProfileEvent) {
            if (((UserProfileEvent) event).getEventType() == UserProfileEvent.UserProfileEventType.UserAvatarUpdated) {
                refreshData();
            }
            if (((UserProfileEvent) event).getEventType() == UserProfileEvent.UserProfileEventType.UserPseudoUpdated) {
                refreshData();
            }
        }
    }

}
