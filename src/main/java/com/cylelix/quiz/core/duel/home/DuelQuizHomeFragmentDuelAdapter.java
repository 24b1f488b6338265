/*
 * Shows two lists of duels as one scrolling list: received duels first (the user's turn), then
 * sent duels (waiting on the opponent). The constructor copies both JSON arrays into lists, and
 * getCount and getItem index them as one sequence. getView reuses or inflates a cell, with
 * configureCell styling each new cell once, then configureDuelCell fills it for the given
 * position: section header, flipper and poke button, opponent score, time left and avatar.
 * mapLoading is shared by configureDuelCell and the image loader callbacks so that a late avatar
 * lands only in the ImageView that last asked for that URL.
 */
package com.cylelix.quiz.core.duel.home;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuelQuizHomeFragmentDuelAdapter extends BaseAdapter
{
	/**
	 * HTTP status the poke error callback checks for; only this code triggers a user alert, and
	 * other errors are ignored.
	 */
	private final static int HTTP_ERROR_CODE_TOO_MANY_REQUESTS = 429;
	
	private static final String USER_KEY = "learner";
	
	// Remaining seconds for the opponent to play
	private static final String REMAINING_KEY = "remaining";
	
	// Opponent object with: guid, nickname, points
	private static final String OPPONENT_KEY = "opponent";
	
	/**
	 * Each entry is a duel object read for its REMAINING_KEY and OPPONENT_KEY values; received
	 * entries take the lower positions, sent entries follow.
	 */
	private List<JSONObject> receivedDuelsData;
	private List<JSONObject> sentDuelsData;
	
	private Context context;

	private Drawable defaultAvatar;
	
	/**
	 * Maps an avatar URL to the ImageView waiting for it; each ImageView appears under at most one
	 * URL, because configureDuelCell removes its old entry before adding the new one.
	 */
	private Map<URL, ImageView> mapLoading;
	
	/**
	 * A null array leaves its list empty rather than null, so later code can call size() on both
	 * lists.
	 */
	public DuelQuizHomeFragmentDuelAdapter (Context context, JSONArray receivedDuelsData, JSONArray sentDuelsData) {
		this.context = context;
		
		this.receivedDuelsData = new ArrayList<>();
		this.sentDuelsData = new ArrayList<>();
		
		if(receivedDuelsData != null) {
			for (int i = 0; i < receivedDuelsData.length(); i++) {
				this.receivedDuelsData.add(receivedDuelsData.optJSONObject(i));
			}
		}
		
		if(sentDuelsData != null) {
			for (int i = 0; i < sentDuelsData.length(); i++) {
				this.sentDuelsData.add(sentDuelsData.optJSONObject(i));
			}
		}
		
		// Decoded once and shared by every cell, both as the placeholder and as the fallback when
		// a load fails or is cancelled.
		this.defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_avatar));
		
		this.mapLoading = new HashMap <>();
	}

	@Override
	public int getCount ()
	{
		if(this.receivedDuelsData != null && this.sentDuelsData != null) {
			// With 2 received and 3 sent duels the count is 5.
			return this.receivedDuelsData.size() + this.sentDuelsData.size();
		}
		else if(this.receivedDuelsData != null && this.sentDuelsData == null) {
			return this.receivedDuelsData.size();
		}
		else if(this.receivedDuelsData == null && this.sentDuelsData != null) {
			return this.sentDuelsData.size();
		}
		
		return 0;
	}

	@Override
	public Object getItem (int position)
	{
		// Positions past the received duels map into the sent list; with 2 received, position 3
		// returns sent index 1.
		if(position >= this.receivedDuelsData.size()) {
			return this.sentDuelsData.get(position - this.receivedDuelsData.size());
		}
		return this.receivedDuelsData.get(position);
	}

	@Override
	public long getItemId (int position)
	{
		// The position doubles as the id, so ids are not stable when the data changes.
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View cell = convertView;
		
		// Cell
		if(cell == null) {
			// Only newly inflated cells go through configureCell, so typefaces and colours are set
			// once per view, not on every bind.
			cell = inflateCell();
		}
		
		// Duel cell
		configureDuelCell(cell, position);
		
		return cell;
	}
	
	private View inflateCell ()
	{
		int layout = R.layout.cell_fragment_duel_quiz_home;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cell = inflater.inflate(layout, null);
		
		configureCell(cell, layout);
		
		return cell;
	}
	
	private void configureDuelCell (View cell, final int position)
	{
		try {
			final JSONObject opponentData = ((JSONObject)getItem(position)).getJSONObject(OPPONENT_KEY);
		
			TextView sectionTitleTextView = (TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_sectiontitle_textview);
			// The header shows on the first row and on the first sent row; with 2 received duels,
			// positions 0 and 2. With no received duels both checks hit position 0, which then
			// gets the waiting title.
			if (position == 0 || position == this.receivedDuelsData.size()) {
				sectionTitleTextView.setVisibility(View.VISIBLE);
			}
			else {
				sectionTitleTextView.setVisibility(View.GONE);
			}
			
			if(this.receivedDuelsData.size() == 0) {
				sectionTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.sectionTitle.waiting"));
			}
			else {
				if(position == 0) {
					sectionTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.sectionTitle.yourTurn"));
				}
				if(position == this.receivedDuelsData.size()) {
					sectionTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.sectionTitle.waiting"));
				}
			}
			
			final ViewFlipper viewFlipper = (ViewFlipper)cell.findViewById(R.id.cell_fragment_duel_quiz_home_viewflipper);
			
			// Animations are cleared before resetting to child 0 so a recycled cell that was
			// flipped snaps back without playing a slide.
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
			
			viewFlipper.setDisplayedChild(0);
			final WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();

			// Animations
			final int width = display.getWidth();
			// The incoming child slides in from the full screen width to 0 after a 700 ms delay
			// over 500 ms. The outgoing child slides from 0 to the full width over 500 ms.
			final Animation inAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, width, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			inAnim.setStartOffset(700);
			inAnim.setInterpolator(new DecelerateInterpolator());
			inAnim.setDuration(500);
			
			final Animation outAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, width, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			outAnim.setInterpolator(new AccelerateInterpolator());
			outAnim.setDuration(500);
			
			viewFlipper.setInAnimation(inAnim);
			viewFlipper.setOutAnimation(outAnim);
			
			// Only sent duels, where the opponent must play, get the flip toggle and the poke
			// button. Received cells are made non-clickable.
			if(position >= this.receivedDuelsData.size()) {
				viewFlipper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						// Uses the position captured when the cell was bound and the list size at
						// click time.
						if(position >= receivedDuelsData.size()) {
							if(viewFlipper.getDisplayedChild() == 1) {
								viewFlipper.showPrevious();
							}
							else {
								viewFlipper.showNext();
							}
						}
					}
				});
				
				// Poke button
				final Button pokeButton = (Button)cell.findViewById(R.id.cell_fragment_duel_quiz_home_poke_button);
				pokeButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.pokeButton.title"));
				pokeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v)
					{
						// The button stays disabled until the finally action re-enables it, so
						// repeated taps cannot fire overlapping poke requests. showPrevious flips
						// the cell back to its first child.
						pokeButton.setEnabled(false);
						
						try {
							viewFlipper.showPrevious();
							
							// Success needs no UI change; the error callback only reacts to a
							// rate-limit response.
							DuelServerConnection.pokeLearner(opponentData.getString("guid"), new ServerConnectionRequestSuccessAction() {
								@Override
								public void execute (ServerConnectionRequest request, JSONObject jsonData, Response rawResponse)
								{
								}
							}, new ServerConnectionRequestErrorAction() {
								@Override
								public void execute (ServerConnectionRequest request, Response rawResponse, String responseString, Exception e)
								{
									if(rawResponse != null && rawResponse.code() == HTTP_ERROR_CODE_TOO_MANY_REQUESTS) {
										AlertsUtils.sharedInstance().showAlertInfo(context, LocalizationManager.sharedInstance().localizedString("globals.tooManyPoke.message"));
									}
								}
							}, new ServerConnectionRequestFinallyAction() {
								@Override
								public void execute (ServerConnectionRequest request)
								{
									pokeButton.setEnabled(true);
								}
							});
						}
						catch (Exception e) {
							
						}
					}
				});
			}
			else {
				viewFlipper.setClickable(false);
			}
			
			// User score
			int userScore = opponentData.optInt("points", 0);
			String scoreText;
			// A positive point total fills the POINTS and LEVEL placeholders, with the level
			// derived by Learner.levelFromTotalScore. Missing or zero points fall back to the
			// zero-score caption.
			if(userScore > 0) {
				HashMap<String,String> mapScore = new HashMap<>();
				mapScore.put("POINTS", String.valueOf(userScore));
				mapScore.put("LEVEL", String.valueOf(Learner.levelFromTotalScore(userScore)));
				scoreText = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("DuelQuizUserCell.userScoreMany.caption", mapScore);
			}
			else {
				scoreText = LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.userScore0.caption");
			}
			
			// Login and score
			TextView loginTextView = (TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_login_textview);
			TextView scoreTextView = (TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_score_textview);
			
			loginTextView.setText(opponentData.getString("nickname"));
			scoreTextView.setText(scoreText);
			
			// Only the largest whole unit that is at least 1 is shown, truncated. For example,
			// 90000 s gives 1500 min, 25 h and 1 day, so the text is 1 plus the short day suffix.
			// Zero or negative seconds give an empty string. A missing key throws and skips the
			// avatar setup below.
			int remainingSeconds = ((JSONObject)getItem(position)).getInt(REMAINING_KEY);
			int remainingMinutes = remainingSeconds / 60;
			int remainingHours = remainingMinutes / 60;
			int remainingDays = remainingHours / 24;
			
			String remainingDetails = "";
			if(remainingDays >= 1){
				remainingDetails = remainingDays + LocalizationManager.sharedInstance().localizedString("globals.day.short");
			}
			else if(remainingHours >= 1){
				remainingDetails = remainingHours + LocalizationManager.sharedInstance().localizedString("globals.hour.short");
			}
			else if(remainingMinutes >= 1){
				remainingDetails = remainingMinutes + LocalizationManager.sharedInstance().localizedString("globals.minute.short");
			}
			else if(remainingSeconds >= 1){
				remainingDetails = remainingSeconds + LocalizationManager.sharedInstance().localizedString("globals.second.short");
			}
			
			((TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_timeleft_textview)).setText(remainingDetails);
			
			// Avatar image view
			final ImageView imageView = (ImageView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_avatar_imageview);
			
			// The default avatar is set before loading so a recycled cell never keeps the previous
			// opponent's picture while the new one downloads.
			URL loadedURL = QuizCoreApplication.serverURL("user/" + opponentData.optString("guid") + "/avatar");
			imageView.setImageDrawable(this.defaultAvatar);
			
			// Iterates a copy of the keys because entries are removed during the loop. Dropping
			// this view's old URL means a late callback for a previous opponent finds no view and
			// changes nothing.
			for (URL loadingURL : new HashSet<>(this.mapLoading.keySet())) {
				ImageView tmp = this.mapLoading.get(loadingURL);
				if(tmp == imageView) {
					mapLoading.remove(loadingURL);
				}
			}
			// If two cells request the same URL, the later put replaces the earlier view, and only
			// the later one receives the image.
			this.mapLoading.put(loadedURL, imageView);
			
			ImageLoader.sharedInstance().loadImage(loadedURL, new ImageLoader.ImageLoaderListener() {
				@Override
				public void onImageLoadingWillStart (URL url)
				{
					
				}
				
				@Override
				public void onImageLoaded (URL url, Drawable drawable)
				{
					// The target view is looked up when the callback fires, not captured, so it
					// reflects any rebinding since the request started.
					ImageView tmp = mapLoading.get(url);
					if(tmp != null) {
						tmp.setImageDrawable(drawable);
					}
				}
				
				@Override
				public void onImageLoadingCancelled (URL url)
				{
					// Cancelled loads restore the default avatar on the view still mapped to this
					// URL.
					ImageView tmp = mapLoading.get(url);
					if(tmp != null) {
						tmp.setImageDrawable(defaultAvatar);
					}
				}
				
				@Override
				public void onImageFailed (URL url)
				{
					// A failed load also falls back to the default avatar.
					ImageView tmp = mapLoading.get(url);
					if(tmp != null) {
						tmp.setImageDrawable(defaultAvatar);
					}
				}
			});
		}
		catch (Exception e) {
			// Any JSON or lookup failure stops configuration at that step, leaving the remaining
			// fields as the recycled cell last had them.
			e.printStackTrace();
		}
	}
	
	/**
	 * Called once per inflated cell. Fonts come from TypefaceManager and colours from
	 * ConfigurationManager keys, so visual changes belong there rather than in configureDuelCell.
	 */
	private void configureCell (View cell, int layout)
	{
		TextView sectionTitleTextView = (TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_sectiontitle_textview);
		TextView loginTextView = (TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_login_textview);
		TextView timeLeftTextView = (TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_timeleft_textview);
		TextView scoreTextView = (TextView)cell.findViewById(R.id.cell_fragment_duel_quiz_home_score_textview);
		
		// Typefaces
		TypefaceManager.sharedInstance().configureViewTypeface(sectionTitleTextView, "FUTURA_BOLD");
		TypefaceManager.sharedInstance().configureViewTypeface(loginTextView, "FUTURA_STD");
		TypefaceManager.sharedInstance().configureViewTypeface(timeLeftTextView, "FUTURA_STD");
		TypefaceManager.sharedInstance().configureViewTypeface(scoreTextView, "FUTURA_STD");
		
		// Colors
		sectionTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
		
		loginTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
		timeLeftTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
		scoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
		
		Button pokeButton = (Button)cell.findViewById(R.id.cell_fragment_duel_quiz_home_poke_button);
		pokeButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));
	}
}
