/*
 * Shows the About screen: a localized title, a disclaimer ending in a build line, and contact,
 * share and rate buttons that each post an IntentEvent on the default EventBus. onCreateView binds
 * the views and applies typefaces and configured colors. It also hides the share or rate button
 * when configuration turns it off, and hides spacer views to match the number of visible buttons.
 * A rocket image flies from the bottom edge to just above the top along a random slanted path.
 * buildAnimation picks the path and rotates the bitmap to face it, executeAnimation plays a sound
 * and starts the flight, and each finished flight schedules the next through a Timer. The first
 * flight waits for the first global layout so sizes are measured; onPause cancels the pending
 * Timer and onResume restarts the cycle.
 */
package com.cylelix.quiz.core.about;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.PlatformDescription;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class AboutFragment extends Fragment {
    /**
     * Pause in milliseconds between the end of one rocket flight and the start of the next.
     */
    private static final long ROCKET_INTERVAL_DELAY = 30000;
    /**
     * Length of each flight in milliseconds, passed to the TranslateAnimation.
     */
    private static final long ROCKET_ANIMATION_DURATION = 2000;

    private TextView aboutTitleTextView;
    private TextView aboutDisclaimerTextView;
    private Button rateButton;
    private Button shareButton;
    private Button contactButton;

    private ImageView rocketImageView;
    /**
     * Timer holding the next pending flight; a new one replaces it after each flight, and onPause
     * cancels and clears it.
     */
    private Timer nextAnimationTimer;

    /**
     * Attaches an empty argument bundle; nothing in this fragment reads arguments.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen under the view name "About" each time it becomes visible.
        GATracker.sharedInstance().trackView("About");

        // Captions are set on every resume rather than in onCreateView, so they depend on the
        // fields bound there.
        this.aboutTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("AboutViewController.title"));
        this.contactButton.setText(LocalizationManager.sharedInstance().localizedString("AboutViewController.contactUs.caption"));
        this.rateButton.setText(LocalizationManager.sharedInstance().localizedString("AboutViewController.rateUs.caption"));
        this.shareButton.setText(LocalizationManager.sharedInstance().localizedString("globals.share"));

        // After a pause the flights start again; the first one waits for the layout.
        if (this.rocketImageView.getHeight() > 0) {
            executeAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels the 30-second wait for the next flight; a flight already running still plays to
        // its end, where the isResumed check stops it from queueing another.
        if(this.nextAnimationTimer != null) {
            this.nextAnimationTimer.cancel();
            this.nextAnimationTimer = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Typefaces are applied by id inside the inflated layout, before the views are bound to
        // fields.
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_about_about_disclaimer, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_about_contact_us_button, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_about_share_button, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_about_rate_button, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_theme_title_textView, "FUTURA_HEAVY");

        // Each view is bound to a field and colored from a configuration key; the captions are
        // filled in later by onResume.
        this.aboutTitleTextView = ((TextView) view.findViewById(R.id.fragment_theme_title_textView));
        this.aboutTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        this.aboutDisclaimerTextView = ((TextView) view.findViewById(R.id.fragment_about_about_disclaimer));
        this.aboutDisclaimerTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));
        this.contactButton = ((Button) view.findViewById(R.id.fragment_about_contact_us_button));
        this.contactButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));
        this.rateButton = ((Button) view.findViewById(R.id.fragment_about_rate_button));
        this.rateButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));
        this.shareButton = ((Button) view.findViewById(R.id.fragment_about_share_button));
        this.shareButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        this.rocketImageView = (ImageView)view.findViewById(R.id.fragment_about_rocket_imageView);
        // The localized disclaimer comes first, followed by a blank line and the build line.
        String disclaimer = LocalizationManager.sharedInstance().localizedString("AboutViewController.disclaimer.text");

        // The build line is the app name, " 1.1-99", then "/", the platform version, "-" and the
        // training version. For an app named "Quiz" with training version 4 it reads
        // "Quiz 1.1-99/3-4".
        disclaimer += "\n\n" +getActivity().getResources().getString(R.string.app_name);
        disclaimer += " 1.1-99";
        disclaimer += "/"+ PlatformDescription.TOM_PLATFORM_VERSION + "-"+ Training.currentTraining().getVersion();

        // When dlcEnabled() is true, a line with dlcDate() is appended before the text is set;
        // otherwise the text is set as built.
        if(ApplicationConfiguration.sharedInstance().dlcEnabled())
        {
            disclaimer += "\nDemo expiration date : " + ApplicationConfiguration.sharedInstance().dlcDate();
            this.aboutDisclaimerTextView.setText(disclaimer);
        }
        else
        {
            this.aboutDisclaimerTextView.setText(disclaimer);
        }

        // Runs after the first layout pass, when getView() and the rocket image have real sizes
        // for buildAnimation. It then unregisters itself so later layouts start no extra flights.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {

                executeAnimation();

                // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older
                // versions offer removeGlobalOnLayoutListener instead, hence the lint suppression.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });

        // The contact button is always shown; its click only posts an IntentEvent, and whatever
        // subscribes on the default bus performs the action.
        view.findViewById(R.id.fragment_about_contact_us_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.SendContactMail));
            }
        });

        // Counts the visible buttons, starting at 1 for the contact button, so that the gap views
        // below can be hidden to match.
        int buttonsCount=1;

        // An empty sharing URL hides the share button and leaves the count at 1; otherwise the
        // count becomes 2 and the button posts a share event.
        if(((String)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL")).length()==0){
            view.findViewById(R.id.fragment_about_share_button).setVisibility(View.GONE);
        }
        else
        {
            buttonsCount=2;
            view.findViewById(R.id.fragment_about_share_button).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                }

            });
        }


        // A start count of zero or less hides the rate button; a positive one adds it to the
        // count, giving 2 or 3.
        if(((Integer)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("startCountNeededToRateApplication"))<=0){
            //disable the rate button
            view.findViewById(R.id.fragment_about_rate_button).setVisibility(View.GONE);
        }
        else
        {
            buttonsCount++;
            view.findViewById(R.id.fragment_about_rate_button).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.RateApplication));
                }});
        }

        // Gap views left visible by count: with 1 (contact only), gap1 and gap4 stay; with 3, gap2
        // and gap3 stay. Case 2 has no break and continues into case 3, so with either share or
        // rate as the second button, gap1, gap3 and gap4 end up hidden and only gap2 stays.
        switch (buttonsCount){
            case 1:
                view.findViewById(R.id.fragment_about_view_gap2).setVisibility(View.GONE);
                view.findViewById(R.id.fragment_about_view_gap3).setVisibility(View.GONE);
                break;
            case 2:
                view.findViewById(R.id.fragment_about_view_gap3).setVisibility(View.GONE);
                if(((String)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL")).length()==0){
                    view.findViewById(R.id.fragment_about_view_gap4).setVisibility(View.GONE);
                }
            case 3:
                view.findViewById(R.id.fragment_about_view_gap1).setVisibility(View.GONE);
                view.findViewById(R.id.fragment_about_view_gap4).setVisibility(View.GONE);
                break;
            default:
        }

        return view;
    }

    /**
     * Starts one flight: it builds a fresh path and rotated image, plays the rocket sound, then
     * animates, while the listener shows the image only during the flight and chains the next one.
     */
    private void executeAnimation() {
        Animation animation = buildAnimation();

        //Play sound effect
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.RocketSoundEffet);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The image is visible only while flying; at the end it is hidden again, so it
                // never rests at its layout position between flights.
                rocketImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rocketImageView.setVisibility(View.INVISIBLE);
                // A flight that ends after onPause queues none: onResume starts them again.
                if (!isResumed()) {
                    return;
                }
                // Each flight creates a new Timer, and the field keeps the latest so onPause can
                // cancel it. The TimerTask runs on the Timer's own thread, so the flight is posted
                // back to the UI thread before it touches views.
                nextAnimationTimer = new Timer();
                nextAnimationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                executeAnimation();
                            }
                        });
                    }
                }, ROCKET_INTERVAL_DELAY);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rocketImageView.startAnimation(animation);

    }

    private Animation buildAnimation() {

        // Y offsets run from the height of the fragment's view to minus the rocket's height. With
        // the image laid out at the top, it enters from below the bottom edge and leaves above the
        // top.
        float startY = getView().getHeight();
        float endY = -rocketImageView.getHeight();

        // The horizontal range keeps a 20-pixel margin on each side plus room for the image width.
        // For a 400-pixel view and a 60-pixel rocket it is 400 - 40 - 60 = 300, so X falls in [20,
        // 320).
        float maxAllowedWidth = getView().getWidth() - 2 * 20 - rocketImageView.getWidth();

        // Start and end X are drawn independently, so the path is usually slanted.
        float startX = 20 + ((float)Math.random()) * maxAllowedWidth;

        float endX = 20 + ((float)Math.random()) * maxAllowedWidth;

        // With ABSOLUTE, all four values are pixel offsets from the image view's own layout
        // position.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, startX,
                TranslateAnimation.ABSOLUTE, endX,
                TranslateAnimation.ABSOLUTE, startY,
                TranslateAnimation.ABSOLUTE, endY);

        // AccelerateInterpolator maps time t to t raised to 2 × factor; with factor 0.5 the
        // exponent is 1.
        translateAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
        translateAnimation.setDuration(ROCKET_ANIMATION_DURATION);

        //Update rocket image for rotation
        double rocketAngle =  Math.atan2(startY - endY, startX - endX) - Math.PI/2;
        // The angle is the direction of travel, measured so that straight up is 0. With startX =
        // endX and an 880-pixel rise, atan2(880, 0) = π/2 gives 0. With endX 880 pixels right of
        // startX, atan2(880, -880) = 3π/4 gives π/4, drawn 45 degrees clockwise.
        updateRocketImageForRotation((float) rocketAngle);

        return translateAnimation;

    }


    /**
     * Decodes the rocket drawable on each call and draws it, rotated about its center, into a new
     * ARGB_8888 bitmap of the same size, which becomes the image view's content. The radians are
     * converted to degrees for Canvas.rotate.
     */
    private void updateRocketImageForRotation(float angle) { // angle in radians
        Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.tom_rocket);

        Bitmap bmResult = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bmResult);

        tempCanvas.rotate((float)Math.toDegrees(angle),bmpOriginal.getWidth()/2,bmpOriginal.getHeight()/2);
        tempCanvas.drawBitmap(bmpOriginal, 0, 0, null);
        this.rocketImageView.setImageBitmap(bmResult);
    }
}
