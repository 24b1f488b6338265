/*
 * Shows the opponent's name, score and message for a duel where it is the user's turn, and lets
 * the user start that duel. The duel JSON arrives as a string in the fragment arguments. onCreate
 * parses it, onCreateView re-parses it from saved state when there is any, and onSaveInstanceState
 * writes it back. onCreateView fills the labels from the duel data and asks a shared image loader
 * for the opponent avatar, using mapLoading to send each finished URL to its image view. The
 * button calls startDuel, which asks the server to start the duel and then either pushes the quiz
 * screen or shows an alert and pops back, both through the event bus.
 */
package com.cylelix.quiz.core.duel.yourturn;

import android.app.ProgressDialog;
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

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.duel.QuizDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class YourTurnFragment extends Fragment
{

    /**
     * Bundle key for the duel JSON string, used both in the arguments and in the saved instance
     * state.
     */
    private static final String DUEL_DATA_KEY = "duelData";
    /**
     * Keys of nested duel objects: "data" holds the duel message, and "opponent" holds guid,
     * nickname, points and level.
     */
    private static final String DATA_KEY = "data";
    private static final String OPPONENT_KEY = "opponent";
    private static final String USER_KEY = "learner";

    /**
     * Maps each avatar URL being loaded to the view that should receive it; a result whose URL is
     * no longer in the map is ignored.
     */
    private Map<URL, ImageView> mapLoading;
    /**
     * The duel id sent in startDuel and the object handed to the quiz screen both come from here.
     */
    private JSONObject duelData;
    /**
     * The "opponent" object of duelData, set by configureWithDuelData; null when duelData has no
     * such object.
     */
    private JSONObject opponentDuelData;

    private TextView opponentNameTextView;
    private TextView opponentScoreTextView;
    private TextView messageTextView;

    /**
     * Rounded placeholder shown while the avatar loads and after a failed or cancelled load.
     */
    private Drawable defaultAvatar;

    /**
     * The JSON travels as a string in the Bundle; onCreate parses it back into a JSONObject.
     */
    public static YourTurnFragment newInstance(JSONObject duelData) {
        YourTurnFragment fragment = new YourTurnFragment();
        Bundle args = new Bundle();
        args.putString(DUEL_DATA_KEY, duelData.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView restore the latest duel JSON after the fragment is recreated.
        outState.putString(DUEL_DATA_KEY, duelData.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args!=null)
        {
            // A parse error is only printed, so duelData keeps its previous value, which is null
            // on first creation.
            try { this.duelData = new JSONObject(args.getString(DUEL_DATA_KEY)); }
            catch(Exception e) { e.printStackTrace(); }
        }

        // Built once per fragment instance, in onCreate, where getActivity supplies the resources.
        defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.default_opponent_avatar));
        mapLoading = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_your_turn, container, false);

        // Saved state, when present, overrides the parsed arguments because it was written from
        // the latest duelData.
        if(savedInstanceState != null)
        {
            try { this.duelData = new JSONObject(savedInstanceState.getString(DUEL_DATA_KEY)); }
            catch(Exception e) { e.printStackTrace(); }
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.fragment_yourturn_title_textview);
        messageTextView = (TextView) view.findViewById(R.id.fragment_yourturn_message_textview);
        opponentNameTextView = (TextView) view.findViewById(R.id.fragment_yourturn_opponent_name_textview);
        opponentScoreTextView = (TextView) view.findViewById(R.id.fragment_yourturn_opponent_score_textview);

        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.title"));
        ((Button)view.findViewById(R.id.fragment_yourturn_nextscreen_button)).setText(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.okButton.title"));

        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentNameTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentScoreTextView, "FUTURA_STD");

        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        opponentNameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.score.text"));
        opponentScoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.score.text"));
        ((Button)view.findViewById(R.id.fragment_yourturn_nextscreen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        // Must run after the text views are looked up, since it writes to them, and before the
        // avatar URL is built, since it sets opponentDuelData.
        this.configureWithDuelData(duelData);

        ImageView imageView = (ImageView) view.findViewById(R.id.fragment_yourturn_opponent_avatar_imageview);
        // For opponent guid "abc" the path is "user/abc/avatar"; with no opponent object the guid
        // part is empty, giving "user//avatar".
        URL loadedURL = QuizCoreApplication.serverURL("user/" + (opponentDuelData != null ? opponentDuelData.optString("guid") : "") + "/avatar");
        // The placeholder goes in first, so the view shows it until the loader reports back.
        imageView.setImageDrawable(defaultAvatar);
        // Drop any pending load still bound to this image view
        for(URL url: new HashSet<>(mapLoading.keySet()))
        {
            // The loop walks a copy of the keys, so removing entries here does not disturb the
            // iteration.
            ImageView tmp = mapLoading.get(url);
            if(tmp==imageView) mapLoading.remove(url);
        }
        // Only this URL now targets the view, so callbacks for any earlier URL bound to it find no
        // view and do nothing.
        mapLoading.put(loadedURL, imageView);
        // The callbacks find their view through mapLoading by URL instead of holding imageView
        // directly.
        ImageLoader.sharedInstance().loadImage(loadedURL, new ImageLoader.ImageLoaderListener() {
            @Override
            public void onImageLoadingWillStart(URL url) {

            }

            @Override
            public void onImageLoaded(URL url, Drawable drawable) {
                // A null view means the URL was unbound, and the drawable is dropped.
                ImageView img = mapLoading.get(url);
                if(img!=null) img.setImageDrawable(drawable);
            }

            @Override
            public void onImageLoadingCancelled(URL url) {
                ImageView img = mapLoading.get(url);
                // Cancelled and failed loads both fall back to the placeholder.
                if(img!=null) img.setImageDrawable(defaultAvatar);
            }

            @Override
            public void onImageFailed(URL url) {
                ImageView img = mapLoading.get(url);
                if(img!=null) img.setImageDrawable(defaultAvatar);
            }
        });

        view.findViewById(R.id.fragment_yourturn_nextscreen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YourTurnFragment.this.startDuel();
            }
        });

        return view;
    }

    /**
     * Fills the message, name and score labels. Any exception, such as a missing "opponent"
     * object, ends the method silently and leaves the remaining labels unchanged.
     */
    private void configureWithDuelData(JSONObject duelData)
    {
        opponentDuelData = this.duelData.optJSONObject(OPPONENT_KEY);

        try
        {
            String score;
            // Missing points count as 0.
            int scoreValue = opponentDuelData.optInt("points",0);

            // Example: points 120 and level 3 put "120" and "3" into the many-points caption. Zero
            // or negative points use the fixed zero caption instead. A missing level counts as 1.
            if(scoreValue > 0)
            {
                HashMap<String,String> placeholders = new HashMap<>();
                placeholders.put("POINTS",String.valueOf(scoreValue));
                placeholders.put("LEVEL", String.valueOf(opponentDuelData.optInt("level",1)));
                score = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewControllerCell.userScoreMany.caption", placeholders);
            }
            else
            {
                score = LocalizationManager.sharedInstance().localizedString("RankingViewControllerCell.userScore0.caption");
            }

            // This throws when "data" is missing. The empty catch then also skips setting the name
            // and the score below. A missing "duelMessage" gives the placeholder.
            String opponentMessage = duelData.getJSONObject(DATA_KEY).optString("duelMessage");

            if(opponentMessage != null && opponentMessage.length() > 0)
            {
                messageTextView.setText(opponentMessage);
            }
            else
            {
                messageTextView.setText(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.message.placeholder.caption"));
            }

            // getString throws when "nickname" is missing, after the message is already set, so
            // the score label is then left unset too.
            opponentNameTextView.setText(opponentDuelData.getString("nickname"));
            opponentScoreTextView.setText(score);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Blocks the screen with a spinner while the server is asked to start the duel; the finally
     * action dismisses it whatever the outcome.
     */
    private void startDuel()
    {
        // The last two arguments make the dialog indeterminate and not cancellable, so the user
        // cannot back out while the request runs.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();

        ServerConnectionRequestSuccessAction successAction = new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest serverConnectionRequest, JSONObject output, Response response) {
                // The quiz screen gets the same duel JSON this fragment holds, not the server
                // output.
                EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelFragment.newInstance(duelData)));
            }
        };

        ServerConnectionRequestErrorAction errorAction = new ServerConnectionRequestErrorAction() {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String receivedError, Exception e) {
                // HTTP 406 maps to the expired message, 409 to the already-started message, and
                // any other code to the generic duel error.
                switch(response.code())
                {
                    case 406:
                        AlertsUtils.sharedInstance().showAlertError(getActivity(),LocalizationManager.sharedInstance().localizedString("globals.duelExpired.message"));
                        break;
                    case 409:
                        AlertsUtils.sharedInstance().showAlertError(getActivity(),LocalizationManager.sharedInstance().localizedString("globals.duelAlreadyStarted.message"));
                        break;
                    default:
                        AlertsUtils.sharedInstance().showAlertError(getActivity(),LocalizationManager.sharedInstance().localizedString("globals.duel.standard.error.message"));
                        break;

                }
                // Every error path leaves this screen after the alert.
                EventBus.getDefault().post(NavigationEvent.popNavigationEvent());
            }
        };

        ServerConnectionRequestFinallyAction finallyAction = new ServerConnectionRequestFinallyAction() {
            @Override
            public void execute(ServerConnectionRequest request) {
                progressDialog.dismiss();
            }
        };

        // optString yields an empty id when the duel JSON has no "id".
        DuelServerConnection.startDuel(duelData.optString("id"), successAction, errorAction, finallyAction);
    }
}
