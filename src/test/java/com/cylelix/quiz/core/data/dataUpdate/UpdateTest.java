/*
 * Drives the training's content update end to end: after a login the version is checked with the
 * server, the new files go to the system download service, whose queue DownloadServiceShadow holds
 * until completeDownloads, and then a database step applies the content and raises the training's
 * version from 1 to 2. Each test instance registers on the default EventBus and records every
 * UpdateEvent, so tests wait on event types rather than on time. Cases cover a normal update, an
 * up-to-date version, a damaged file, a database step whose end was never heard, downloads left by
 * an earlier launch, and an update held until the main menu shows again.
 */
package com.cylelix.quiz.core.data.dataUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cylelix.quiz.core.DownloadServiceShadow;
import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.about.AboutFragment;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerDatabaseUpdateStep;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.events.UpdateEvent;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.theme.ThemeFragment;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The training's content update from the content host.
 */
public class UpdateTest extends QuizAppTest {

    /**
     * JUnit makes a new instance per test, so this list starts empty each time; events arrive in
     * order while the main looper is idled.
     */
    private final List<UpdateEvent> events = new ArrayList<>();

    /** Listens to the update's events as the screens do. */
    public void onEventMainThread(UpdateEvent event) {
        // EventBus finds this handler by its name and parameter type, so renaming it would
        // silently stop the recording.
        events.add(event);
    }

    @Before
    public void listen() {
        // Must come before any login or launch, or early events such as UpdateStarted would be
        // missed; the base class drops the default bus after each test, so every test registers on
        // a new one.
        EventBus.getDefault().register(this);
    }

    /**
     * True if any event of that type arrived during the test, not only the latest one.
     */
    private boolean received(UpdateEvent.UpdateEventType type) {
        for (UpdateEvent event : events) {
            if (event.getEventType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the categories on each call, so counts reflect the latest save; an absent geography
     * category fails the test.
     */
    private static QuestionCategory geography() {
        for (QuestionCategory category : QuestionCategory.helper().buildObjects()) {
            if (category.getUid().equals("cat-geography")) {
                return category;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void anUpdateFoundAtStartIsAppliedAndItsNewQuestionPlayed() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        waitFor("the download of the new picture", () -> DownloadServiceShadow.pendingURLs().contains("http://localhost:8765/content/assets/images/q-geo-7.png"));
        DownloadServiceShadow.completeDownloads(RuntimeEnvironment.getApplication());
        waitFor("the change log", () -> dialogShowing("A new geography question, with its picture.") != null);

        // Version 2, no TrainingUpdate row left and six questions grown to seven together show the
        // update ran to its end and cleared its record.
        assertEquals(2, Training.currentTraining().getVersion());
        assertEquals(0, TrainingUpdate.helper().buildObjects().size());
        assertEquals(7, geography().getQuestionsCount());

        // The new question, never shown yet, is drawn first.
        for (Question question : Question.helper().buildObjects(geography().questionsCondition())) {
            // Every other geography question is raised to one presentation and saved, so q-geo-7
            // is the only one still at zero.
            if (!question.getUid().equals("q-geo-7")) {
                question.incrementPresentedCount();
                question.save();
            }
        }
        activity.findViewById(R.id.fragment_main_menu_quiz_button).performClick();
        waitForScreen(activity, DuelQuizHomeFragment.class);
        shown(activity).getView().findViewById(R.id.fragment_duel_quiz_home_solo_button).performClick();
        waitForScreen(activity, ThemeFragment.class);
        ListView themes = ((ThemeFragment) shown(activity)).getListView();
        // Position 1 of the theme list is taken as the geography theme; it is passed as both
        // position and id.
        themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, 1);
        waitForScreen(activity, QuizFragment.class);
        ImageView picture = (ImageView) shown(activity).getView().findViewById(R.id.fragment_quiz_question_imageview);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());
        // A 96-pixel intrinsic width ties the shown drawable to the picture the update downloaded.
        assertEquals(96, picture.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void thereIsNoUpdateWhenTheVersionIsCurrent() throws Exception {
        Training training = Training.currentTraining();
        // Saving version 2 before login makes the local version match the server's, so the check
        // ends with NoUpdateAvailable and nothing is stored or queued.
        training.setVersion(2);
        training.save();
        logIn("alice", "alice-pass");
        waitFor("the version check", () -> received(UpdateEvent.UpdateEventType.NoUpdateAvailable));
        assertEquals(0, TrainingUpdate.helper().buildObjects().size());
        assertTrue(DownloadServiceShadow.pendingURLs().isEmpty());
    }

    @Test
    public void aFileWithTheWrongMd5FailsTheUpdate() throws Exception {
        // The server's copy of the picture is altered so its MD5 no longer matches; the download
        // still completes and the failure comes when the files are processed.
        server.damageAsset("images/q-geo-7.png");
        logIn("alice", "alice-pass");
        waitFor("the download", () -> !DownloadServiceShadow.pendingURLs().isEmpty());
        DownloadServiceShadow.completeDownloads(RuntimeEnvironment.getApplication());
        waitFor("the failure", () -> received(UpdateEvent.UpdateEventType.UpdateDidFail));
        assertEquals(UpdateManagerFailureReason.ProcessingError, events.get(events.size() - 1).getReason());
        // A failed update leaves no trace: no TrainingUpdate row, no update on the training,
        // version 1 and the original six questions.
        assertEquals(0, TrainingUpdate.helper().buildObjects().size());
        assertNull(Training.currentTraining().getUpdate());
        assertEquals(1, Training.currentTraining().getVersion());
        assertEquals(6, geography().getQuestionsCount());
    }

    @Test
    public void anUpdateStoppedAfterItsDatabaseStepEndsAtTheNextStart() throws Exception {
        logIn("alice", "alice-pass");
        waitFor("the download", () -> !DownloadServiceShadow.pendingURLs().isEmpty());
        DownloadServiceShadow.completeDownloads(RuntimeEnvironment.getApplication());
        waitFor("the database step", () -> received(UpdateEvent.UpdateEventType.UpdateAvailable));
        TrainingUpdate update = TrainingUpdate.helper().buildObjects().get(0);
        // The database step runs and saves its end, then the process stops: nothing hears the step.
        EventBus.getDefault().unregister(UpdateManager.sharedInstance());
        UpdateManagerDatabaseUpdateStep step = new UpdateManagerDatabaseUpdateStep(update, RuntimeEnvironment.getApplication());
        step.startProcess();
        // Now the row says Completion and the new question is in, yet the version is still 1: that
        // last change is what the next start must finish.
        step.executeCompletion(update);
        assertEquals(TrainingUpdateStatus.Completion, TrainingUpdate.helper().buildObjects().get(0).getUpdateStatus());
        assertEquals(7, geography().getQuestionsCount());
        assertEquals(1, Training.currentTraining().getVersion());
        EventBus.getDefault().register(UpdateManager.sharedInstance());

        // The next start, as QuizCoreApplication does it.
        UpdateManager.sharedInstance().completeFailedTrainingUpdates();
        waitFor("the end of the update", () -> received(UpdateEvent.UpdateEventType.UpdateCompleted));
        assertEquals(2, Training.currentTraining().getVersion());
        assertEquals(0, TrainingUpdate.helper().buildObjects().size());
    }

    @Test
    public void aDownloadQueuedByAnEarlierLaunchIsTakenWhenItEnds() throws Exception {
        // The app was stopped while the system still held the picture's download.
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued straight on the DownloadManager before login, so the picture sits in the
        // service's queue as if an earlier launch had left it.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:8765/content/assets/images/q-geo-7.png")));
        logIn("alice", "alice-pass");
        // Waiting for UpdateStarted before completing gives the app its chance to find the queued
        // download while it is still running.
        waitFor("the download step", () -> received(UpdateEvent.UpdateEventType.UpdateStarted));
        DownloadServiceShadow.completeDownloads(RuntimeEnvironment.getApplication());
        waitFor("the downloaded files", () -> received(UpdateEvent.UpdateEventType.UpdateAvailable));
        // UpdatingDatabase shows the download step took the file from the earlier queue and passed
        // on to the database step.
        assertEquals(TrainingUpdateStatus.UpdatingDatabase, TrainingUpdate.helper().buildObjects().get(0).getUpdateStatus());
    }

    @Test
    public void aDownloadFinishedBeforeThisLaunchIsTakenAsItIs() throws Exception {
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:8765/content/assets/images/q-geo-7.png")));
        DownloadServiceShadow.completeDownloads(RuntimeEnvironment.getApplication());
        // The idle lets the main thread handle the completed download before the login starts an
        // update.
        shadowOf(Looper.getMainLooper()).idle();
        logIn("alice", "alice-pass");
        waitFor("the downloaded files", () -> received(UpdateEvent.UpdateEventType.UpdateAvailable));
        // Nothing new was queued: the finished file was used instead of fetched again.
        assertTrue(DownloadServiceShadow.pendingURLs().isEmpty());
    }

    @Test
    public void anUpdateReadyAwayFromTheMenuIsAppliedOnceBackThere() throws Exception {
        logIn("alice", "alice-pass");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startApp(controller);
        waitFor("the download", () -> !DownloadServiceShadow.pendingURLs().isEmpty());
        activity.findViewById(R.id.fragment_main_menu_about_button).performClick();
        waitForScreen(activity, AboutFragment.class);
        // The files come in while the app is in the background.
        controller.pause().stop();
        DownloadServiceShadow.completeDownloads(RuntimeEnvironment.getApplication());
        waitFor("the downloaded files", () -> received(UpdateEvent.UpdateEventType.UpdateAvailable));
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back to the About screen alone applies nothing; the version stays 1.
        assertEquals(1, Training.currentTraining().getVersion());

        // Back to the main menu, which is where the ready update gets applied and its change log
        // shown.
        activity.onBackPressed();
        waitFor("the change log", () -> dialogShowing("A new geography question, with its picture.") != null);
        assertEquals(2, Training.currentTraining().getVersion());

        // Later returns to the menu apply nothing more.
        int progressShown = progressDialogsShown();
        activity.findViewById(R.id.fragment_main_menu_about_button).performClick();
        waitForScreen(activity, AboutFragment.class);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // An unchanged count of progress dialogs means no second update ran on the later return.
        assertEquals(progressShown, progressDialogsShown());
    }

    /**
     * Counts every ProgressDialog recorded as shown, closed ones included, so the number only
     * grows.
     */
    private static int progressDialogsShown() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += dialog instanceof ProgressDialog ? 1 : 0;
        }
        return shown;
    }
}
