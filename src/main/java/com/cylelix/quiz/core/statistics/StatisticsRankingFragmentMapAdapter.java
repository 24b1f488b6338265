/*
 * Backs a list of ranked users: row 0 is a fixed add-friend cell and each later row shows one JSON
 * entry. A ranking row shows the rank, nickname, a localized score and level caption, and an
 * avatar that loads asynchronously. Tapping the avatar flips the row between its info face and a
 * face with poke and duel buttons. getView picks or re-inflates the right cell type, inflateCell
 * styles it once through configureCell, and configureFriendCell binds the row's data on every
 * call. The mapLoading field links each pending avatar URL to the image view that should receive
 * it, so a recycled view only shows the image it last asked for.
 */
package com.cylelix.quiz.core.statistics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.theme.ThemeDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsRankingFragmentMapAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Entries in list order; list index i is shown at row i + 1. A JSON element that is not an
     * object is stored as null, because optJSONObject returns null for it.
     */
    private List<JSONObject> rankingData;

	/**
	 * Each avatar URL being loaded, mapped to the image view that should get the result.
	 * configureFriendCell removes older entries for a view before adding the new one, so each view
	 * appears under at most one URL.
	 */
	private Map<URL, ImageView> mapLoading;
	/**
	 * One rounded default image shared by all rows. It is shown while an avatar loads and again
	 * when loading fails or is cancelled.
	 */
	private Drawable defaultAvatar;
	
	/**
	 * Status code from a failed poke request that triggers the too-many-pokes alert. Other error
	 * codes show nothing.
	 */
	private static final int HTTP_ERROR_CODE_TOO_MANY_REQUESTS = 429;

	/**
	 * A null array gives an empty list, so the adapter still shows the add-friend row.
	 */
	public StatisticsRankingFragmentMapAdapter(Context context, JSONArray rankingData)
	{
		this.context = context;
        this.rankingData = new ArrayList<JSONObject>();

        if (rankingData != null) {
            for (int i = 0; i < rankingData.length(); i++) {
                this.rankingData.add(rankingData.optJSONObject(i));
            }
        }

		defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
		
		mapLoading = new HashMap<URL, ImageView>();
	}
    
    public int getCount()
    {
        // The extra row is the add-friend cell, so 3 entries give 4 rows.
        return rankingData != null ? rankingData.size()+1 : 1;
    }
    
    public Object getItem(int position)
    {
        // Position 1 returns list entry 0. Position 0 has no data and returns null.
        return position == 0 ? null : rankingData.get(position-1);
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    @SuppressWarnings("ResourceType")
	public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        
        if (view == null)
        {
            view = inflateCell(position);
        }
		else
		{
			// Re-inflate when the recycled view is of the wrong cell type
			ImageView imageViewTest = (ImageView)view.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
			// The two cell types are told apart by whether the add-friend image view exists. For
			// example, a recycled ranking cell offered at position 0 has no such view, so it is
			// replaced.
			if ((position == 0 && imageViewTest == null) || (position != 0 && imageViewTest != null))
			{
				view = inflateCell(position);
			}
		}
        
        // Row 0 needs no per-position binding, because inflateCell already set its image and
        // caption.
        if (position != 0)
        {
			configureFriendCell(view, position);
        }
        
        return view;
    }
    
    private View inflateCell(int position)
    {
		int rankingCell = position == 0 ? R.layout.cell_fragment_statistics_ranking_add_friend : R.layout.cell_fragment_statistics_ranking;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating without a parent means no layout params are taken from the list.
        View view = inflater.inflate(rankingCell, null);

		// Styling depends only on the layout, so it runs once per inflation, and recycled views
		// keep their fonts and colours.
		configureCell(view, rankingCell);

		if (position == 0)
		{
			ImageView addFriendImageView = (ImageView)view.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
			Drawable drawable = new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.add_friend_button));
			addFriendImageView.setImageDrawable(drawable);
			
			TextView addFriendCaptionTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
			addFriendCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("RankingViewControllerAddFriendCell.caption"));
		}

        return view;
    }

    /**
     * Removes the entry shown at row index, which is rankingData[index - 1]: row 0 is the
     * add-friend cell. Row 0 and out-of-range values leave the list unchanged.
     */
    public void removeFriend(int index)
    {
        if (index > 0 && index <= rankingData.size()){
            rankingData.remove(index - 1);
            // The list then asks for views again, so rows after the removed one shift up and their
            // rank labels are renumbered.
            notifyDataSetChanged();
        }
    }

	private void configureFriendCell(final View view, int index)
	{
		try
		{
			final ViewFlipper viewFlipper = (ViewFlipper)view.findViewById(R.id.cell_fragment_statistics_ranking_viewflipper);
			
			// Animations are cleared before resetting to child 0, so a recycled cell that was left
			// on the button face returns to the info face at once, without a slide. They are set
			// again afterwards for user taps.
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);

			viewFlipper.setDisplayedChild(0);
			Animation inAnim, outAnim;

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// The slides use the display width in pixels. On a 1080-pixel-wide screen, the
			// incoming face starts 1080 px to the right, waits 700 ms, then moves in over 500 ms.
			// The outgoing face moves 1080 px right over 500 ms.
			final int width = display.getWidth();

			inAnim = new TranslateAnimation(Animation.ABSOLUTE , width, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			inAnim.setStartOffset(700);
			inAnim.setInterpolator(new DecelerateInterpolator());
			inAnim.setDuration(500);

			outAnim = new TranslateAnimation(Animation.ABSOLUTE , 0, Animation.ABSOLUTE, width, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			outAnim.setInterpolator(new AccelerateInterpolator());
			outAnim.setDuration(500);

			viewFlipper.setInAnimation(inAnim);
			viewFlipper.setOutAnimation(outAnim);

			// index is at least 1 here, so this is list entry index - 1.
			final JSONObject friendData = (JSONObject)getItem(index);

			int points = friendData.optInt("points", 0);
			String status;
			// Zero, negative or missing points use the zero-score caption. Otherwise both the
			// points and the level from Learner.levelFromTotalScore fill the placeholders.
			if (points > 0)
			{
				HashMap<String, String> placeholders = new HashMap<String, String>();
				placeholders.put("POINTS", String.format(Locale.getDefault(), "%d", points));
				placeholders.put("LEVEL", String.format(Locale.getDefault(), "%d", Learner.levelFromTotalScore(points)));

				status = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewControllerCell.userScoreMany.caption", placeholders);
			}
			else
			{
				status = LocalizationManager.sharedInstance().localizedString("RankingViewControllerCell.userScore0.caption");
			}

			TextView rankTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_rank_textview);
			// The rank comes from the row position, not from a data field. The first entry shows
			// "#1", and ranks follow list order.
			rankTextView.setText("#"+index);

			TextView loginTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_login_textview);
			// getString throws when the nickname is missing. The outer catch then ends binding for
			// this row, so the avatar, buttons and image load are not set up.
			loginTextView.setText(friendData.getString("nickname"));

			TextView scoreTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_score_textview);
			scoreTextView.setText(status);

			ImageView avatarImageView = (ImageView)view.findViewById(R.id.cell_fragment_statistics_ranking_avatar_imageview);

			URL loadedURL = QuizCoreApplication.serverURL("user/" + friendData.optString("guid") + "/avatar");

			// Set at once so that a recycled view does not keep showing the previous row's avatar
			// while the new one loads.
			avatarImageView.setImageDrawable(defaultAvatar);

			// Drop any pending load still bound to this recycled image view
			Set<URL> urls = new HashSet<URL>(mapLoading.keySet());
			for (URL url : urls)
			{
				ImageView tmpImageView = mapLoading.get(url);
				if (tmpImageView == avatarImageView)
				{
					mapLoading.remove(url);
				}
			}
			// If two rows share a URL, the later row's view replaces the earlier mapping, and only
			// that view receives the image.
			mapLoading.put(loadedURL, avatarImageView);

			Boolean enableDuel = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelQuizEnabled");

            if(enableDuel) {
                // Toggles between the info face (child 0) and the button face (child 1). The
                // toggle does nothing on the current user's own row.
                avatarImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!friendData.optString("guid").equals(User.currentUser().getUid())) {
                            if (viewFlipper.getDisplayedChild() == 1)
                                viewFlipper.showPrevious();
                            else
                                viewFlipper.showNext();
                        }
                    }
                });
            }

			final Button pokeButton = (Button)view.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button);
            pokeButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.pokeButton.title"));
            pokeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The button stays disabled until the request's finally action runs, which
					// blocks repeated pokes while a request is in flight.
					pokeButton.setEnabled(false);

					try
					{
						// Flips back to the info face before sending, so the result is not shown
						// on the row itself.
						viewFlipper.showPrevious();

						DuelServerConnection.pokeLearner(friendData.getString("guid"), new ServerConnectionRequestSuccessAction() {
							@Override
							public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
								// nothing to do
							}
						}, new ServerConnectionRequestErrorAction() {
							@Override
							public void execute(ServerConnectionRequest request, Response response, String responseString, Exception e) {
								if (response.code() == HTTP_ERROR_CODE_TOO_MANY_REQUESTS) {
									AlertsUtils.sharedInstance().showAlertInfo(context, LocalizationManager.sharedInstance().localizedString("globals.tooManyPoke.message"));
								}
							}
						}, new ServerConnectionRequestFinallyAction() {
							@Override
							public void execute(ServerConnectionRequest request) {
								pokeButton.setEnabled(true);
							}
						});
					}
					catch (Exception exception)
					{
						// nothing
					}
				}
			});

            final Button duelButton = (Button)view.findViewById(R.id.cell_fragment_statistics_ranking_score_duel_button);
            duelButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.duelButton.title"));
            duelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With multiple categories, the user picks a theme in ThemeDuelFragment.
                    // Otherwise a confirmation dialog starts a duel in a random category, pushed
                    // with the quiz back-stack code.
                    if (friendData != null) {
                        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                        final Boolean enableMultiCategories = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories");

                        if (enableMultiCategories) {
                            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeDuelFragment.newInstance(friendData)));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.title"))
                                    .setMessage(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.message"))
                                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelCreationFragment.newInstance(QuestionCategory.randomCategory(), friendData), QuizFragment.BACKSTACK_CODE));
                                        }
                                    });

                            AlertDialog ad = builder.create();
                            ad.show();
                        }
                    }
                }
            });

			// The callbacks look up the target view by URL when they run, instead of keeping
			// avatarImageView. A result whose mapping was replaced or removed is therefore
			// dropped.
			ImageLoader.sharedInstance().loadImage(loadedURL, new ImageLoader.ImageLoaderListener() {
				@Override
				public void onImageLoadingWillStart(URL url) {

				}

				@Override
				public void onImageLoaded(URL url, Drawable drawable) {
					// For example, view V is bound to URL a, then recycled for URL b before a
					// finishes. The entry for a has been removed, so get(a) returns null here and
					// V keeps waiting for b.
					ImageView finalImageView = mapLoading.get(url);
					if (finalImageView != null){
						finalImageView.setImageDrawable(drawable);
					}

				}

				@Override
				public void onImageLoadingCancelled(URL url) {
					// Cancellation and failure both restore the default avatar on the view still
					// mapped to this URL.
					ImageView finalImageView = mapLoading.get(url);
					if (finalImageView != null){
						finalImageView.setImageDrawable(defaultAvatar);
					}
				}

				@Override
				public void onImageFailed(URL url) {
					ImageView finalImageView = mapLoading.get(url);
					if (finalImageView != null){
						finalImageView.setImageDrawable(defaultAvatar);
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Applies the fonts and colours for the given layout. The add-friend layout has only its
	 * caption. The ranking layout gets a bold rank and standard login and score fonts, all in the
	 * ranking text colour, and both buttons get the configured button text colour.
	 */
	private void configureCell(View view, int rankingCell)
	{
		if (rankingCell == R.layout.cell_fragment_statistics_ranking_add_friend)
		{
			TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_add_friend_caption_textview, "FUTURA_STD");
			TextView addFriendCaptionTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
			addFriendCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text").intValue());
		}
		else
		{
			TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_rank_textview, "FUTURA_BOLD");
			TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_login_textview, "FUTURA_STD");
			TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_score_textview, "FUTURA_STD");

			TextView rankingRankTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_rank_textview);
			rankingRankTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text").intValue());

			TextView rankingLoginTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_login_textview);
			rankingLoginTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text").intValue());

			TextView rankingScoreTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_score_textview);
			rankingScoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text").intValue());

			Button pokeButton = (Button)view.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button);
			pokeButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text").intValue());

			Button duelButton = (Button)view.findViewById(R.id.cell_fragment_statistics_ranking_score_duel_button);
			duelButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text").intValue());
		}
	}
}
