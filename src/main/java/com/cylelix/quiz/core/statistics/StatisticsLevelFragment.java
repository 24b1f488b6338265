/*
 * Shows the current user's name, avatar, rank, score and level, and offers a tap menu to change
 * the avatar, the login or the language, or to disconnect. onCreateView fills the text fields from
 * User.currentUser() and its Learner, and onViewCreated shows the default avatar before starting a
 * remote avatar download. Between onResume and onPause the fragment is registered on the default
 * EventBus, so LocalizationEvent and UserProfileEvent posts re-run the configure methods on the
 * main thread. Menu choices either post events for other components to handle or launch
 * ImageCropActivity, whose returned "image-path" is uploaded through UserAvatarServerConnection.
 */
package com.cylelix.quiz.core.statistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.connections.UserAvatarServerConnection;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.OnOneClickListener;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatisticsLevelFragment extends Fragment {

    private final static String IMAGE_MIME_TYPE = "image/*";
    /**
     * Both request codes are handled the same way in onActivityResult, and each is also sent to
     * ImageCropActivity as its "ACTION" extra.
     */
    private static final int CAMERA_PICKER_ACTIVITY_REQUEST_CODE = 1664;
    private static final int IMAGE_PICKER_ACTIVITY_REQUEST_CODE = 1789;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    private TextView userNameTextView;

    /**
     * Fetched once in onCreateView and read by the menu code for uid and avatar digest, whereas
     * the configure methods call User.currentUser() each time they run.
     */
    private User currentUser;
    private ImageView avatarImageView;

    public static StatisticsLevelFragment newInstance() {
        return new StatisticsLevelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_statistics_level, container, false);

        currentUser = User.currentUser();
        currentUser.getLearner();

        userNameTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_name_textfield);
        avatarImageView  = (ImageView) view.findViewById(R.id.fragment_statistics_level_avatar_imageview);
        // Tapping the avatar is the only way into the user menu.
        avatarImageView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                showUserMenu();
            }
        });

        // A null login falls back to a localized "pick a name" prompt; refreshLocalization repeats
        // this same fallback so the prompt follows language changes.
        String userName = currentUser.getLogin();
        if (userName == null){
            userName = LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.pickAName.caption");
        }
        userNameTextView.setText(userName);

        // The freshly inflated view is passed in because getView() still returns null until
        // onCreateView has returned.
        configureUserScore(view);
        configureUserRank(view);

        TypefaceManager.sharedInstance().configureViewTypeface(userNameTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface((TextView) view.findViewById(R.id.fragment_statistics_level_level_textfield), "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface((TextView) view.findViewById(R.id.fragment_statistics_level_ranking_textfield), "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface((TextView) view.findViewById(R.id.fragment_statistics_level_score_textfield), "FUTURA_STD");

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The default avatar is set first so the image view is never empty while the download
        // started by configureUserAvatar is pending.
        useDefaultAvatar();
        configureUserAvatar();

        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {

            // One-shot listener: after the first layout pass it removes itself and invalidates the
            // progress bar, so the bar redraws once it has its measured size.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        // removeGlobalOnLayoutListener is the older name of the same removal call,
                        // used below API 16.
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    View progress = view.findViewById(R.id.fragment_statistics_level_progress);
                    progress.invalidate();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored, and any result code other than cancelled or
        // OK does nothing.
        if (requestCode == CAMERA_PICKER_ACTIVITY_REQUEST_CODE || requestCode == IMAGE_PICKER_ACTIVITY_REQUEST_CODE ) {

            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(this.getClass().getName(), "No image selected");
            }
            else if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the returned intent is expected to be non-null and to carry the
                // file path in its "image-path" extra.
                String imagePath = data.getStringExtra("image-path");
                StatisticsLevelFragment.this.handleCameraPickerResult(imagePath);
                // The analytics event is sent as soon as a result arrives, whether or not the path
                // is null and before the upload has finished.
                GATracker.sharedInstance().trackUIEvent("avatarAdded");
            }
        }
    }

    /**
     * A null path shows a "no access to photos" alert; otherwise the file is decoded into a bitmap
     * and uploaded while a progress dialog blocks the screen.
     */
    private void handleCameraPickerResult(String imagePath) {

        if (imagePath == null){
            AlertsUtils.sharedInstance().showAlertError(getActivity(),
                    LocalizationManager.sharedInstance().localizedString("StatisticsLevelFragment.noAccessToPhotos.message"));
        }
        else {
            final Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);

            // The two flags make the dialog indeterminate and not cancelable, so only the finally
            // action below can close it.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                    LocalizationManager.sharedInstance().localizedString("globals.info"),
                    LocalizationManager.sharedInstance().localizedString("globals.saving"),
                    true, false);
            progressDialog.show();

            // The error action shows a generic update-failed alert, and the finally action
            // dismisses the progress dialog on success and on failure alike.
            UserAvatarServerConnection.updateUserAvatar(myBitmap, getActivity(), null, new ServerConnectionRequestErrorAction() {
                @Override
                public void execute(ServerConnectionRequest request, Response response, String responseString, Exception e) {
                    AlertsUtils.sharedInstance().showAlertError(getActivity(),
                            LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                }
            }, new ServerConnectionRequestFinallyAction() {
                @Override
                public void execute(ServerConnectionRequest request) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    private void configureUserRank(View view) {

        Learner currentLearner= User.currentUser().getLearner();

        String userRank;
        // Only a positive ranking is shown as a number, e.g. 12 gives "#12"; zero or a negative
        // value gives "#" followed by the localized "undefined" text.
        if (currentLearner.getRanking() > 0) {
            userRank = String.format("#%d", currentLearner.getRanking());
        }
        else {
            String undefined = LocalizationManager.sharedInstance().localizedString("globals.undefined");
            userRank = "#" + undefined;
        }
        TextView userRankTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_ranking_textfield);
        userRankTextView.setText(userRank);
        userRankTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.score.text"));
    }

    /**
     * The progress bar shows progress through the current level: its maximum is the points needed
     * to complete the level, and its value is the learner's current score.
     */
    private void configureUserScore(View view) {

        Learner currentLearner= User.currentUser().getLearner();

        RoundCornerProgressBar progressBar = (RoundCornerProgressBar) view.findViewById(R.id.fragment_statistics_level_progress);
        progressBar.setProgressColor(ConfigurationManager.sharedInstance().colorForKey("stats.color.progressContent"));
        progressBar.setBackgroundLayoutColor(ConfigurationManager.sharedInstance().colorForKey("stats.color.progressBackground"));
        progressBar.setMax(currentLearner.pointsToCompleteCurrentLevel());
        progressBar.setProgress(currentLearner.getCurrentScore());

        String caption;
        int totalScore = currentLearner.getTotalScore();
        // The caption key depends on the total: 0 and 1 have their own strings, and anything else,
        // e.g. 42, uses the "many" string with TOTAL_POINTS set to "42".
        switch (totalScore) {
            case 0:
                caption = LocalizationManager.sharedInstance().localizedString("StatisticsViewController.totalPoints0.caption");
                break;
            case 1:
                caption = LocalizationManager.sharedInstance().localizedString("StatisticsViewController.totalPoints1.caption");
                break;
            default:
                HashMap<String, String> placeholders = new HashMap<>();
                placeholders.put("TOTAL_POINTS",String.format("%d", currentLearner.getTotalScore()));
                caption = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("StatisticsViewController.totalPointsMany.caption", placeholders);
                break;
        }

        TextView userScoreTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_score_textfield);
        // The score text always ends with the literal " | " after the chosen caption.
        userScoreTextView.setText(caption + " | ");
        userScoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.score.text"));

        HashMap<String, String> placeholders = new HashMap<>();
        // The level number is derived from the total score, not the current score, and fills the
        // LEVEL placeholder.
        placeholders.put("LEVEL",String.format("%d", Learner.levelFromTotalScore(currentLearner.getTotalScore())));
        String level= LocalizationManager.sharedInstance().localizedStringWithPlaceholders("StatisticsViewController.level.caption", placeholders);
        TextView userLevelTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_level_textfield);
        userLevelTextView.setText(level);
        userLevelTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.statsLevel.text"));
    }

    /**
     * Resets to the default avatar before loading, so a previous user's picture is not left
     * showing. A download starts only when the user has a uid and a non-empty download path, which
     * is resolved against the server URL.
     */
    private void configureUserAvatar() {

        useDefaultAvatar();

        if (User.currentUser().getUid() != null && !TextUtils.isEmpty(User.currentUser().avatarImageDownloadPath())) {
            final URL loadedURL = QuizCoreApplication.serverURL(User.currentUser().avatarImageDownloadPath());
            ImageLoader.sharedInstance().loadImage(loadedURL, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URL url) {

                }

                @Override
                public void onImageLoaded(URL url, Drawable drawable) {
                    // Callbacks whose URL differs from the one requested here are ignored, so
                    // other loads going through the shared loader cannot change this avatar.
                    if (url.equals(loadedURL)) {
                        avatarImageView.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URL url) {
                    // A cancelled load reverts to the default avatar rather than leaving a partial
                    // image.
                    if (url.equals(loadedURL)) {
                        useDefaultAvatar();
                    }
                }

                @Override
                public void onImageFailed(URL url) {
                    // A failed load likewise falls back to the default avatar.
                    if (url.equals(loadedURL)) {
                        useDefaultAvatar();
                    }
                }
            });
        }
    }

    /**
     * Does nothing while the fragment is detached, since the resources come from the activity. The
     * default bitmap is wrapped in a RoundedDrawable, while downloaded drawables are set exactly
     * as received.
     */
    private void useDefaultAvatar() {
        Activity activity = getActivity();
        if (activity != null) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar);
            avatarImageView.setImageDrawable(new RoundedDrawable(icon));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to while the
        // fragment is resumed; refreshLocalization then catches up on changes missed while paused.
        EventBus.getDefault().register(this);
        refreshLocalization();
    }

    /**
     * Handles language changes; the Object handler below only acts on UserProfileEvent, so this
     * method handles LocalizationEvent on its own.
     */
    public void onEventMainThread(LocalizationEvent event){
        refreshLocalization();
    }

    /**
     * Relies on getView() being non-null, which holds when called from onResume or from events
     * delivered while resumed.
     */
    private void refreshLocalization() {
        String userName = User.currentUser().getLogin();
        if (userName == null){
            userName = LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.pickAName.caption");
        }
        userNameTextView.setText(userName);
        userNameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.login.text"));

        configureUserRank(getView());
        configureUserScore(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void showUserMenu() {
        final List<CharSequence> menuList = new ArrayList<>();

        // Both configuration flags are cast and unboxed, so the configuration must supply them as
        // Booleans for the menu to build.
        Boolean authentication = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("enableLoginAuthentication");
        if (authentication) {
            menuList.add(LocalizationManager.sharedInstance().localizedString("globals.disconnect"));
        }
        Boolean pseudoUpdateAllowed = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("pseudoUpdateAllowed");
        if (pseudoUpdateAllowed) {
            // A user without a uid is offered "pick a pseudo", and one with a uid is offered
            // "change pseudo".
            if (currentUser.getUid() == null) {
                menuList.add(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.pseudo.caption"));
            } else {
                menuList.add(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.pseudo.change.caption"));
            }
        }
        // A non-empty avatar digest selects the "change avatar" wording instead of the "add
        // avatar" wording.
        if (currentUser.getAvatarDigest() != null && currentUser.getAvatarDigest().length() > 0) {
            menuList.add(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.avatar.change.caption"));
        } else {
            menuList.add(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.avatar.caption"));
        }

        // The language item appears only when more than one language code is available.
        if (LocalizationManager.sharedInstance().getAvailableLanguagesCodes().size() > 1){
            menuList.add(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.languageSelection.caption"));
        }

        final CharSequence[] menuArray = menuList.toArray(new CharSequence[menuList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A tap is identified by comparing the item text, ignoring case, with each localized
        // caption rather than by index, because item positions shift with the options added above.
        // The -1 preselects no item.
        builder.setTitle(null).setSingleChoiceItems(menuArray, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (menuArray[item].toString().equalsIgnoreCase(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.avatar.change.caption")) ||
                        menuArray[item].toString().equalsIgnoreCase(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.avatar.caption"))) {
                    dialog.dismiss();

                    // A user without a uid must first create a profile before choosing an avatar.
                    if (currentUser.getUid() == null) {
                        askUserToCreateProfile();
                    } else {
                        askUserForAvatar();
                    }
                }
                if (menuArray[item].toString().equalsIgnoreCase(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.pseudo.change.caption")) ||
                        menuArray[item].toString().equalsIgnoreCase(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.pseudo.caption"))) {
                    dialog.dismiss();
                    EventBus.getDefault().post(UserProfileEvent.updateUserLoginEvent());
                }
                if (menuArray[item].toString().equalsIgnoreCase(LocalizationManager.sharedInstance().localizedString("globals.disconnect"))) {
                    dialog.dismiss();
                    // Disconnecting resets the avatar to the default before the logout event is
                    // posted.
                    useDefaultAvatar();
                    EventBus.getDefault().post(NavigationEvent.logOutNavigationEvent());
                }
                if (menuArray[item].toString().equalsIgnoreCase(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.languageSelection.caption"))) {
                    dialog.dismiss();
                    EventBus.getDefault().post(UserProfileEvent.updateUserLanguageEvent());
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void askUserForAvatar() {
        // The array order matters: index 0 is the photo library and index 1 the camera, matching
        // the switch in the click handler.
        final CharSequence[] sharingMethods = {
                LocalizationManager.sharedInstance().localizedString("StatisticsLevelFragment.photo.library.option"),
                LocalizationManager.sharedInstance().localizedString("StatisticsLevelFragment.camera.option")
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("StatisticsLevelFragment.photo.chooseOption.caption")).setSingleChoiceItems(sharingMethods, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                int requestCode = 0;

                // Both choices open ImageCropActivity explicitly, passing the picker action and
                // the request code as the "ACTION" extra.
                Intent intent = new Intent(StatisticsLevelFragment.this.getActivity(), ImageCropActivity.class);

                switch (item) {
                    case 0:
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        requestCode = IMAGE_PICKER_ACTIVITY_REQUEST_CODE;

                        intent.putExtra("ACTION", requestCode);
                        intent.setType(IMAGE_MIME_TYPE);
                        break;

                    case 1:
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        requestCode = CAMERA_PICKER_ACTIVITY_REQUEST_CODE;

                        intent.putExtra("ACTION", requestCode);
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        break;
                }

                // Starting the activity from the fragment sends the result back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, requestCode);

                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Receives every posted event on the main thread, but acts only on UserProfileEvent.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof UserProfileEvent){
            handleUserProfileEvent((UserProfileEvent) event);
        }
    }

    /**
     * The OK button posts the same login-update event as the pseudo menu item, and Cancel simply
     * closes the dialog.
     */
    private void askUserToCreateProfile() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.nameRequired.caption"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EventBus.getDefault().post(UserProfileEvent.updateUserLoginEvent());
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void handleUserProfileEvent(UserProfileEvent event) {
        // Each event type refreshes only the affected part of the header.
        switch (event.getEventType()) {
            case UserPseudoUpdated:
                // Unlike onCreateView and refreshLocalization, this case sets the login directly
                // with no fallback text for a null value.
                userNameTextView.setText(User.currentUser().getLogin());
                break;
            case UserRankUpdated:
                configureUserRank(getView());
                break;
            case UserScoreUpdated:
                configureUserScore(getView());
                break;
            case UserAvatarUpdated:
                configureUserAvatar();
                break;
        }
    }
}
