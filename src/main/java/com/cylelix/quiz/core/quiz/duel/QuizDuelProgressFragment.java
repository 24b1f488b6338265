/*
 * Extends the quiz progress track with a second, opponent cursor and two small avatars that ride
 * beside the cursors. onCreateView measures the display, adds the opponent rocket and the avatar
 * views to the parent layout, and starts loading both avatars from the opponent JSON passed as an
 * argument. The player's cursor moves through the superclass, and the overridden moves also shift
 * the player's avatar. The duel fragment calls moveOpponentCursorUp and moveOpponentCursorDown,
 * which track opponentCurrentStep and animate the rocket and opponent avatar by the shared
 * translateValue. resetCursor returns both cursors and avatars to step 0, where avatars are placed
 * by margins rather than by translation.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.quiz.QuizProgressFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class QuizDuelProgressFragment extends QuizProgressFragment {

    /**
     * Argument key holding the opponent JSON as a string.
     */
    private static final String OPPONENT_DATA_KEY = "opponentData";
    private static final String USER_KEY = "user";

    private ImageView opponentCursorImageView;
    private ImageView opponentAvatarImageView;
    private ImageView userAvatarImageView;

    /**
     * Filled in onCreateView before the avatar views are sized, because configureAvatarImage reads
     * its density.
     */
    private DisplayMetrics displayMetrics;
    /**
     * The opponent's step on the track, from 0 up to getStepsCount().
     */
    private int opponentCurrentStep;
    /**
     * URLs whose load results may still be applied; the set is recreated on each call to
     * configureWithOpponentData.
     */
    private Set<URL> loadingURLs;

    public static QuizDuelProgressFragment newInstance(JSONObject opponentData) {
        QuizDuelProgressFragment fragment = new QuizDuelProgressFragment();

        Bundle args = new Bundle();
        args.putString(QuizDuelProgressFragment.OPPONENT_DATA_KEY, opponentData.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The metrics must be read before configureAvatarImage below uses the density.
        this.displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(this.displayMetrics);

        this.opponentCursorImageView = new ImageView(getActivity());
        this.opponentCursorImageView.setImageDrawable(getResources().getDrawable(R.drawable.quiz_opponent_rocket));
        // The rocket takes the player cursor's layout parameters, so it gets the same size and
        // placement rules.
        this.opponentCursorImageView.setLayoutParams(this.getCursorView().getLayoutParams());
        // Inserted just below the last child, so that child keeps drawing above the rocket.
        this.parentRelativeLayout.addView(this.opponentCursorImageView, this.parentRelativeLayout.getChildCount() - 1);

        this.opponentAvatarImageView = new ImageView(getActivity());
        this.userAvatarImageView = new ImageView(getActivity());
        configureAvatarImage(this.opponentAvatarImageView);
        configureAvatarImage(this.userAvatarImageView);
        this.parentRelativeLayout.addView(this.userAvatarImageView);
        this.parentRelativeLayout.addView(this.opponentAvatarImageView);

        try {
            configureWithOpponentData(new JSONObject(getArguments().getString(QuizDuelProgressFragment.OPPONENT_DATA_KEY)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void configureWithOpponentData(JSONObject data) {
        this.loadingURLs = new HashSet<>();
        // The opponent avatar is fetched only when an avatar digest is present, though the URL
        // itself is built from guid. Without a digest the default image is used.
        String opponentDigest = data.optString("avatar", "");
        if (!TextUtils.isEmpty(opponentDigest)) {
            final URL opponentAvatarURL = QuizCoreApplication.serverURL("user/" + data.optString("guid") + "/avatar");
            // The default is shown first and stays if the load is cancelled or fails, since those
            // callbacks do nothing.
            this.configureDefaultAvatar(this.opponentAvatarImageView, R.drawable.default_opponent_avatar);
            this.loadingURLs.add(opponentAvatarURL);
            ImageLoader.sharedInstance().loadImage(opponentAvatarURL, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URL url) {

                }

                @Override
                public void onImageLoaded(URL url, Drawable image) {
                    // Both loads share loadingURLs, so this only checks that the URL was requested
                    // in the latest configuration.
                    if (QuizDuelProgressFragment.this.loadingURLs.contains(url)) {
                        QuizDuelProgressFragment.this.opponentAvatarImageView.setImageDrawable(image);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URL url) {

                }

                @Override
                public void onImageFailed(URL url) {

                }
            });
        } else {
            configureDefaultAvatar(this.opponentAvatarImageView, R.drawable.default_opponent_avatar);
        }

        // The same rule applies to the current user: a non-empty avatar digest triggers a load by
        // uid, otherwise the default user avatar is shown.
        if (User.currentUser().getAvatarDigest() != null && User.currentUser().getAvatarDigest().length() > 0) {
            final URL userAvatarURL = QuizCoreApplication.serverURL("user/" + User.currentUser().getUid() + "/avatar");
            this.loadingURLs.add(userAvatarURL);
            configureDefaultAvatar(this.userAvatarImageView, R.drawable.default_avatar);
            ImageLoader.sharedInstance().loadImage(userAvatarURL, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URL url) {

                }

                @Override
                public void onImageLoaded(URL url, Drawable image) {
                    if (QuizDuelProgressFragment.this.loadingURLs.contains(url)) {
                        QuizDuelProgressFragment.this.userAvatarImageView.setImageDrawable(image);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URL url) {

                }

                @Override
                public void onImageFailed(URL url) {

                }
            });
        } else {
            configureDefaultAvatar(this.userAvatarImageView, R.drawable.default_avatar);
        }
    }

    /**
     * Decodes a drawable resource and shows it clipped by RoundedDrawable.
     */
    private void configureDefaultAvatar(ImageView imageView, int image) {
        Bitmap defaultAvatarBitmap = BitmapFactory.decodeResource(getActivity().getResources(), image);
        imageView.setImageDrawable(new RoundedDrawable(defaultAvatarBitmap));
    }

    private void configureAvatarImage(ImageView imageView) {
        // Avatars are 20 dp square, so with density 2.0 they are 40 × 40 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(20 * displayMetrics.density), Math.round(20 * displayMetrics.density));
        imageView.setLayoutParams(layoutParams);
    }

    public void moveOpponentCursorDown() {
        // At step 0 a wrong answer leaves the opponent in place, so the step never goes negative.
        if (this.opponentCurrentStep != 0) {
            this.opponentCurrentStep--;
            long duration = 350;
            // Moving down uses +translateValue, the reverse of the -translateValue used to move
            // up.
            this.opponentCursorImageView.animate().translationYBy(translateValue).setDuration(duration).start();
            moveAvatar(opponentAvatarImageView, opponentCurrentStep, false, false);
        }
    }

    public void moveOpponentCursorUp() {
        // Reaching the last step plays the win animations instead of a normal step move. Correct
        // answers after that are ignored.
        if (opponentCurrentStep < getStepsCount()) {
            this.opponentCurrentStep++;
            if (opponentCurrentStep == getStepsCount()) {
                winCursorAnimation(opponentCursorImageView);
                winAvatarAnimation(opponentAvatarImageView);
            } else {
                // translateValue is computed once, on the first step move, if nothing set it
                // earlier. It is the distance between the rocket's top margin and the centred
                // position for the new step: a top margin of 400 px and a target of 360 px give
                // 40, and each step then moves the rocket up by 40 px.
                if(translateValue == 0){
                    //Calcul de la position de l'image du joueur
                    RelativeLayout.LayoutParams playerLayoutParams = (RelativeLayout.LayoutParams) opponentCursorImageView.getLayoutParams();
                    int playerTopMargin = playerLayoutParams.topMargin;
                    int newPositionPlayer = (int) (this.quizProgressView.computeYForStep(opponentCurrentStep) - (float) Math.floor(opponentCursorImageView.getHeight() / 2.0f) + quizProgressView.getTop());
                    translateValue = playerTopMargin - newPositionPlayer;
                }
                long duration = 350;
                opponentCursorImageView.animate().translationYBy(-translateValue).setDuration(duration).start();
                moveAvatar(opponentAvatarImageView, opponentCurrentStep, false, true);
            }
        }
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        // Only the opponent's step is reset here; the superclass handles the player's step.
        this.opponentCurrentStep = 0;
        this.updateCursor(this.opponentCursorImageView, this.opponentCurrentStep);
        // At step 0 both avatars are placed by margins, the user's above the step line and the
        // opponent's below it.
        moveAvatar(this.opponentAvatarImageView, 0, false, false);
        moveAvatar(this.userAvatarImageView, 0, true, false);
    }

    @Override
    public void moveCursorUp() {
        super.moveCursorUp();
        // Uses >= so a player already at the last step still gets the win animation rather than
        // another step move.
        if (getCurrentStep() >= getStepsCount()) {
            winAvatarAnimation(this.userAvatarImageView);
        } else {
            moveAvatar(this.userAvatarImageView, getCurrentStep(), true, true);
        }
    }

    @Override
    public void moveCursorDown() {
        super.moveCursorDown();
        // On returning to step 0, moveAvatar places the avatar by margins instead of translating
        // it.
        moveAvatar(this.userAvatarImageView, getCurrentStep(), true, false);
    }

    /**
     * For steps above 0, displaceTopAvatar selects the direction: true moves the avatar up by
     * translateValue and false moves it down. Step 0 ignores the flag.
     */
    protected void moveAvatar(ImageView imageView, int step, boolean user, boolean displaceTopAvatar) {
        if (imageView != null) {
            if (step == 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // The avatar is offset from the centred position by 52% of its height, upward for
                // the user and downward for the opponent. A 40 px avatar gives y = -20 or +20,
                // since the cast truncates 20.8.
                int y = (int) (user ? -0.52 * layoutParams.height : 0.52 * layoutParams.height);
                layoutParams.topMargin = (int) (getQuizProgressView().computeYForStep(step) - (float) Math.floor(imageView.getHeight() / 2.0f) + getQuizProgressView().getTop()) + y;
                // The avatar sits to the left of the player cursor with a 5 dp gap.
                layoutParams.leftMargin = (int) (getCursorView().getLeft() - imageView.getWidth() - 5 * displayMetrics.density);
                imageView.setLayoutParams(layoutParams);
                // The margins place it; a translation left by earlier steps would move it again.
                imageView.setTranslationY(0);
            } else {
                if (displaceTopAvatar) {
                    long duration = 350;
                    imageView.animate().translationYBy(-translateValue).setDuration(duration).start();
                } else {
                    long duration = 350;
                    imageView.animate().translationYBy(translateValue).setDuration(duration).start();
                }
            }
        }
    }

    protected void winAvatarAnimation(final ImageView imageView) {
        // Moves the avatar 600 px up within 180 ms.
        imageView.animate().translationYBy(-600).setDuration(180).start();
    }
}
