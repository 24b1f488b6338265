/*
 * Shows a friend list whose first row is an add-friend cell and each later row is one friend from
 * the JSON array. Friend rows show a nickname, a localized score line and an avatar fetched
 * asynchronously through ImageLoader. mapLoading links each pending avatar URL to the ImageView
 * waiting for it, so a late callback only draws into a view still bound to that URL. getView picks
 * the layout by position, reuses a recycled view only when its type matches, then binds friend
 * data.
 */
package com.cylelix.quiz.core.duel.finder.friends;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuelFriendsFragmentFriendAdapter extends BaseAdapter {

	private static final String USER_KEY = "learner";

	/**
	 * Friend objects in display order; row p shows element p - 1. The constructor always creates
	 * it, so it is never null afterwards.
	 */
	private List<JSONObject> friendsData;
    /**
     * Avatar URL mapped to the ImageView waiting for it. The loader callbacks look up the view by
     * URL, and a missing entry means no view wants that image any more.
     */
    private Map<URL, ImageView> mapLoading;
    /**
     * Decoded once per adapter and shared by every friend row as the placeholder and as the
     * fallback when a load fails or is cancelled.
     */
    private Drawable defaultAvatar;
	private Context context;
	
	/**
	 * A null array gives an empty list, so the adapter then shows only the add-friend row.
	 */
	public DuelFriendsFragmentFriendAdapter(Context context,JSONArray friendsData) {
		this.context = context;
		
		this.friendsData = new ArrayList<JSONObject>();
        if (friendsData!=null) {
            for(int i=0;i<friendsData.length();i++) {
                this.friendsData.add(friendsData.optJSONObject(i));
            }
        }
        this.defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(),R.drawable.default_avatar));
        this.mapLoading = new HashMap<URL,ImageView>();
	}
	
	@Override
	public int getCount() {
		// Friends plus the add-friend row: three friends give a count of 4 and an empty list gives
		// 1.
		return friendsData != null ? friendsData.size() + 1 : 1; // the first row is the add-friend cell
	}

	@Override
	public Object getItem(int position) {
		// Row 0 has no data object, so callers must handle null there.
		if (position == 0) { return null; } else { return friendsData.get(position - 1);}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;
        if (convertView==null) {
            ret = inflateCell(position);
        } else {
            ImageView addFriendImageView = (ImageView)convertView.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
            // A view can be reused only if its type matches the row, judged by whether it contains
            // the add-friend image view. A friend row handed the add-friend view, or row 0 handed
            // a friend view, gets a fresh inflation.
            if ((position!=0 && addFriendImageView!=null) || (position==0 && addFriendImageView==null)) {
                ret = inflateCell(position);
            }
        }
        // Friend rows are rebound on every call, even when reused, so a recycled view never keeps
        // another friend's data.
        if (position!=0) {
            configureFriendCell(ret,position);
        }
        return ret;
	}

    /**
     * inflate cell
     */
    private View inflateCell(int position) {
        int layout;
        if (position == 0) { layout = R.layout.cell_fragment_statistics_ranking_add_friend; } else { layout = R.layout.cell_fragment_duel_friends; }
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root layout params from the XML are not applied.
        View ret = inflater.inflate(layout, null);

        configureCell(ret,layout);

        // The add-friend row's content is fixed, so it is set once here and never rebound in
        // getView.
        if (position==0) {
            ImageView addFriendImageView = (ImageView)ret.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
            addFriendImageView.setImageDrawable(new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.add_friend_button)));
            TextView caption = (TextView) ret.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
            caption.setText(LocalizationManager.sharedInstance().localizedString("RankingViewControllerAddFriendCell.caption"));
        }

        return ret;
    }

    /**
     * Safe to call with any position: row 0 and positions past the last friend leave the list
     * unchanged.
     */
    public void removeFriend(int position) {
        // Row p shows friendsData[p - 1]: row 0 is the add-friend cell.
        if (position>0 && position<=friendsData.size()) {
            friendsData.remove(position - 1);
            notifyDataSetChanged();
        }
    }

    /**
     * configure the content of the cell
     */
    private void configureFriendCell(View view,int position) {
        try {
            // Only called for positions above 0, so the cast never meets the null returned for row
            // 0.
            JSONObject userData = (JSONObject)getItem(position);

            String userScore = "";
            int userPoints = userData.optInt("points", 0);
            // With points 120 and level 3 the placeholders become POINTS "120" and LEVEL "3". A
            // missing level defaults to 1, and zero or missing points choose the separate
            // zero-score caption.
            if (userPoints>0) {
                HashMap<String,String> placeholders = new HashMap<String, String>();
                placeholders.put("POINTS",String.valueOf(userPoints));
                placeholders.put("LEVEL",String.valueOf(userData.optInt("level",1)));
                userScore = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewControllerCell.userScoreMany.caption", placeholders);
            } else {         
                userScore = LocalizationManager.sharedInstance().localizedString("RankingViewControllerCell.userScore0.caption");
            }
            
            TextView loginTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_friends_login_textview);
            TextView scoreTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_friends_score_textview);

            // A missing nickname leaves the name empty, so a recycled view shows no other friend's.
            loginTextView.setText(userData.optString("nickname"));
            scoreTextView.setText(userScore);
            
            final ImageView imageViewAvatar = (ImageView)view.findViewById(R.id.cell_fragment_duel_friends_avatar_imageview);
            URL loadedURL = QuizCoreApplication.serverURL("user/" + userData.optString("guid") + "/avatar");
            // The placeholder is shown at once, so a reused view does not show the previous
            // friend's avatar while the new one loads.
            imageViewAvatar.setImageDrawable(defaultAvatar);
            // Any earlier URL bound to this ImageView is dropped. If this view showed friend A and
            // is now rebound to friend B, A's late callback finds no entry and cannot overwrite
            // B's avatar. The key set is copied first so entries can be removed while looping.
            Set<URL> removed = new HashSet<URL>(mapLoading.keySet());
            for(URL url : removed) {
            	ImageView tmp = mapLoading.get(url);
            	if (tmp==imageViewAvatar) {
            		mapLoading.remove(url);
            	}
            }
            // Only one view is kept per URL, so if two rows share an avatar URL the later binding
            // replaces the earlier.
            mapLoading.put(loadedURL, imageViewAvatar);
            
            // Each callback resolves the view through mapLoading at delivery time, not through the
            // captured imageViewAvatar, which is what makes the rebinding check above work.
            ImageLoader.sharedInstance().loadImage(loadedURL, new ImageLoader.ImageLoaderListener() {            		
            	@Override
            	public void onImageLoadingWillStart(URL url) {
            	}            		
            	@Override
            	public void onImageLoaded(URL url, Drawable drawable) {
            		ImageView img = mapLoading.get(url);
            		if (img!=null) {
            			img.setImageDrawable(drawable);
            		}            			
            	}            		
            	@Override
            	public void onImageLoadingCancelled(URL url) {
            		ImageView img = mapLoading.get(url);
            		if (img!=null) {
            			img.setImageDrawable(defaultAvatar);
            		}            			
            	}            		
            	@Override
            	public void onImageFailed(URL url) {
            		ImageView img = mapLoading.get(url);
            		if (img!=null) {
            			img.setImageDrawable(defaultAvatar);
            		}            			
            	}
            });
        } catch(Exception ex) {
            // Any exception while binding is printed and swallowed, so getView still returns the
            // view with whatever was set before the failure.
            ex.printStackTrace();
        }
    }

    /**
     * configure cell static content
     */
    private void configureCell(View view,int layout) {
        // Applies the typeface and text colour for the inflated layout: the add-friend caption, or
        // the friend name and score fields.
        if (layout==R.layout.cell_fragment_statistics_ranking_add_friend) {
            TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_add_friend_caption_textview, "FUTURA_STD");

            TextView addFriendCaptionTextView = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
            addFriendCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text").intValue());
            
        } else {
            TextView rankingLoginTextView = (TextView)view.findViewById(R.id.cell_fragment_duel_friends_login_textview);
            TextView rankingScoreTextView = (TextView)view.findViewById(R.id.cell_fragment_duel_friends_score_textview);

            TypefaceManager.sharedInstance().configureViewTypeface(rankingLoginTextView, "FUTURA_STD");
            TypefaceManager.sharedInstance().configureViewTypeface(rankingScoreTextView, "FUTURA_STD");

            rankingLoginTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text").intValue());
            rankingScoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text").intValue());
        }
    }
	
}
