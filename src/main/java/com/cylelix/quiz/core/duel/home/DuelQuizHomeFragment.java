/*
 * Shows the duel home screen: a list of loaded duels under a header with solo and duel buttons,
 * with progress and empty-state text. onResume builds the list from the last loaded data, then, if
 * the user has a uid, asks the server for fresh received and sent duels. Callbacks are matched to
 * the latest request by a time-based UID, and view updates are skipped once the fragment is
 * stopped. A second copy of the header outside the list is shown only while no duels are loaded.
 * Button clicks and received-duel taps navigate by posting NavigationEvents on the EventBus.
 */
package com.cylelix.quiz.core.duel.home;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.duel.finder.DuelFinderFragment;
import com.cylelix.quiz.core.duel.yourturn.YourTurnFragment;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.theme.ThemeFragment;
import com.cylelix.quiz.core.utils.HelpManager;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuelQuizHomeFragment extends ListFragment implements View.OnClickListener {

	public static final String BACKSTACK_CODE = "DuelQuizHome";

    /**
     * Keys of the two duel arrays inside the "response" object of the refresh reply.
     */
    private static final String RECEIVED_KEY = "received";
    private static final String SENT_KEY = "sent";

    /**
     * True from onResume until onStop. The loading-indicator methods and the success callback
     * update views only while it is set.
     */
    private boolean running;
    /**
     * UID of the latest refresh; callbacks carrying any other UID belong to an older request and
     * are ignored.
     */
    private String currentRequestUID;
	private FrameLayout rootLayout;
	private View headerView;
	/**
	 * Copy of the list header placed directly in the frame layout rather than in the list, shown
	 * only while the loaded duel count is zero.
	 */
	private View fakeHeaderView;
	/**
	 * Kept across stop and resume, so onResume can show the last data before a new refresh
	 * returns; null until a reply has been received.
	 */
	private JSONArray loadedReceivedDuelData;
    private JSONArray loadedSentDuelData;
	private ProgressBar progress;
	
	public DuelQuizHomeFragment() {
		
	}
	
	/**
	 * Callers use this instead of the constructor. The arguments bundle is empty but is set
	 * anyway.
	 */
	public static DuelQuizHomeFragment newInstance() {
		DuelQuizHomeFragment fragment = new DuelQuizHomeFragment();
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
		View view = inflater.inflate(R.layout.fragment_duel_quiz_home, container, false);

        TextView homeDuelTitleTextView = (TextView) view.findViewById(R.id.fragment_duel_quiz_home_title_textview);
		homeDuelTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.title"));

		rootLayout = (FrameLayout)view.findViewById(R.id.fragment_duel_quiz_home_framelayout);
		headerView = inflater.inflate(R.layout.fragment_duel_quiz_home_header_listview,null);
        fakeHeaderView = inflater.inflate(R.layout.fragment_duel_quiz_home_header_listview,null);

        // Both header copies get the same texts, typefaces, colours and click listener, and share
        // button ids, so onClick handles either copy alike.
        rootLayout.addView(fakeHeaderView);

		ListView listView = (ListView)view.findViewById(android.R.id.list);
		listView.addHeaderView(headerView);

        Button soloButton = (Button) headerView.findViewById(R.id.fragment_duel_quiz_home_solo_button);
        Button duelButton = (Button) headerView.findViewById(R.id.fragment_duel_quiz_home_duel_button);

        Button fakeSoloButton = (Button) fakeHeaderView.findViewById(R.id.fragment_duel_quiz_home_solo_button);
        Button fakeDuelButton = (Button) fakeHeaderView.findViewById(R.id.fragment_duel_quiz_home_duel_button);

		soloButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.soloButton.title"));
        fakeSoloButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.soloButton.title"));

		duelButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.duelButton.title"));
        fakeDuelButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.duelButton.title"));

		// Only the in-list solo button gets this margin, in pixels, and the fake copy keeps its
		// layout margin.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)soloButton.getLayoutParams();
		layoutParams.topMargin = 15;
		
		soloButton.setOnClickListener(this);
        duelButton.setOnClickListener(this);
        fakeSoloButton.setOnClickListener(this);
        fakeDuelButton.setOnClickListener(this);

        TypefaceManager.sharedInstance().configureViewTypeface(homeDuelTitleTextView, "FUTURA_HEAVY");

        TypefaceManager.sharedInstance().configureViewTypeface(soloButton, "FUTURA_STD");
		TypefaceManager.sharedInstance().configureViewTypeface(duelButton, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(fakeSoloButton, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(fakeDuelButton, "FUTURA_STD");

        homeDuelTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text").intValue());

        soloButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle").intValue());
        duelButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle").intValue());

        fakeSoloButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle").intValue());
        fakeDuelButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle").intValue());

        progress = (ProgressBar)view.findViewById(R.id.fragment_duel_quiz_home_progress);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();

        HelpManager.sharedInstance().showHelp(this,LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.helpBubble.caption"));

		// The list's empty view is treated as a TextView and restyled on each resume.
		TypefaceManager.sharedInstance().configureViewTypeface((TextView)getListView().getEmptyView(), "FUTURA_STD");
		((TextView)getListView().getEmptyView()).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.special.text").intValue());
		((TextView)getListView().getEmptyView()).setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.noDuel.caption"));
        
        // Must be set before the adapter and refresh calls below, since showLoadingIndicator and
        // the callbacks do nothing while it is false.
        running = true;

        // Before the first reply both arrays are null, so the adapter starts with the last known
        // data or none.
        getListView().setAdapter(new DuelQuizHomeFragmentDuelAdapter(getActivity(), loadedReceivedDuelData,loadedSentDuelData));
        refreshHeaderView(loadedDuelDataCount());

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, whose item is null and is skipped by the null check.
                // Besides the header, only the first loadedReceivedDuelData.length() rows are
                // accepted: with 2 received duels, positions 1 and 2 open YourTurnFragment and
                // later rows do nothing. Taps are ignored while the progress bar is visible.
                if (progress.getVisibility()!=View.VISIBLE && loadedReceivedDuelData!=null && position<=loadedReceivedDuelData.length()) {
                    JSONObject duelData = (JSONObject)getListView().getAdapter().getItem(position);
                    if (duelData!=null) {
                        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                        EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(YourTurnFragment.newInstance(duelData)));
                    }
                }
            }
        });

        // Without a uid no refresh is sent, and the indicator is hidden so it does not stay on
        // screen.
        if (User.currentUser().getUid()!=null) {
            refreshDuels();
        } else {
            hideLoadingIndicator();
        }
    }

	@Override
    public void onPause() {
        super.onPause();
	}

	@Override
    public void onStop() {
        super.onStop();
        // Replies that arrive after this still store their data, but touch no views until the next
        // onResume.
        running = false;
    }

    /**
     * Shows the fake header only when the count is zero and hides it otherwise; a zero count
     * leaves an already visible fake header as it is.
     */
    private void refreshHeaderView(int visibleCellsCount) {
        if (visibleCellsCount!=0) {
            fakeHeaderView.setVisibility(View.GONE);
        } else if (fakeHeaderView.getVisibility()==View.GONE) {
            fakeHeaderView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshDuels() {

        showLoadingIndicator();

        // Current time in milliseconds as text, so a refresh started at 2000 replaces one started
        // at 1000, and the reply for "1000" is then ignored.
        String requestUID = Long.toString(new Date().getTime());
        currentRequestUID = requestUID;

        DuelServerConnection.refreshDuels(
            requestUID,
                new ServerConnectionRequestUIDSuccessAction() {

                    @Override
                    public void execute(String requestUID,ServerConnectionRequest request, JSONObject jsonData, Response response) {
                        // Reads both arrays from the "response" object; a missing array stays null
                        // and counts as zero duels.
                        if (currentRequestUID.equals(requestUID)) {
                            loadedReceivedDuelData = jsonData.optJSONObject("response").optJSONArray(RECEIVED_KEY);
                            loadedSentDuelData = jsonData.optJSONObject("response").optJSONArray(SENT_KEY);

                            // The adapter is cleared and the header visibility updated before the
                            // new adapter with the fresh arrays is set.
                            if (running) {
                                getListView().setAdapter(null);
                                refreshHeaderView(loadedDuelDataCount());
                                getListView().setAdapter(new DuelQuizHomeFragmentDuelAdapter(getActivity(), loadedReceivedDuelData,loadedSentDuelData));
                            }

                            // The indicator is hidden here as well as in the finally callback;
                            // both calls do nothing once the fragment is stopped.
                            hideLoadingIndicator();
                        }
                    }
                }
                ,
                new ServerConnectionRequestUIDErrorAction() {

                    @Override
                    public void execute(String requestUID, ServerConnectionRequest request, Response response,String responseString, Exception e) {
                        if (currentRequestUID.equals(requestUID)) {
                            // showLoadingError only hides the progress bar, and the list keeps its
                            // previous data.
                            showLoadingError();
                        }
                    }
                }
                ,
                new ServerConnectionRequestUIDFinallyAction() {

                    @Override
                    public void execute(String requestUID,ServerConnectionRequest request) {
                        // Runs after success or error for the current request, so the indicator is
                        // hidden in either case.
                        if (currentRequestUID.equals(requestUID)) {
                            hideLoadingIndicator();
                        }
                    }
                }
        );
    }

    private void showLoadingIndicator() {
        if (running) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingError() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    private void hideLoadingIndicator() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sums both arrays, counting a null array as zero: 2 received and null sent give 2, and both
     * null give 0.
     */
    private int loadedDuelDataCount() {
        int ret = 0;
        if (loadedReceivedDuelData!=null && loadedSentDuelData!=null) {
            ret = loadedReceivedDuelData.length() + loadedSentDuelData.length();
        } else if (loadedReceivedDuelData!=null && loadedSentDuelData==null) {
            ret = loadedReceivedDuelData.length();
        } else if (loadedReceivedDuelData==null && loadedSentDuelData!=null) {
            ret = loadedSentDuelData.length();
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        // Matched by id, so the in-list buttons and their fake copies behave the same.
        if (view.getId()==R.id.fragment_duel_quiz_home_solo_button) {
            // solo
            ConfigurationManager configurationManager = ConfigurationManager.sharedInstance();
            // The config value is unboxed here, so it must be a Boolean. True opens theme
            // selection, and false starts a quiz with a random category.
            boolean multiCategories = (Boolean)configurationManager.valueForQuizConfigurationKey("multiCategories");
            if (multiCategories) {
                EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeFragment.newInstance()));
            } else {
                EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizFragment.newInstance(QuestionCategory.randomCategory())));
            }
        } else if (view.getId()==R.id.fragment_duel_quiz_home_duel_button) {
            // duel
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(DuelFinderFragment.newInstance()));
        }

        // Plays for every click passed to this listener, after any navigation event has been
        // posted.
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
    }

}
