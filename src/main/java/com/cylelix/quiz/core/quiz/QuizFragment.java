/*
 * Runs one timed quiz challenge on screen. It shows a countdown, then each question drawn from a
 * QuizManager, marks the answer the user taps, and draws the next question after a one-second
 * pause; when no question is left it moves to a badge, level-up or result screen by posting to the
 * EventBus. The manager is built once, in onStart, from the category id in the arguments and from
 * configuration values, and it calls back here for timer ticks, answer verdicts and the end of the
 * challenge. Each delay runs on a java.util.Timer thread and returns to the UI thread through
 * runOnUiThread, and it stops if the fragment no longer has an activity. onCreateView must run
 * before onStart because onStart uses the views and progress fragment that onCreateView sets up.
 */
package com.cylelix.quiz.core.quiz;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerListener;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.result.LevelUpFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.result.WonBadgeFragment;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main fragment of the application : it represents a challenge.
 */
public class QuizFragment extends Fragment implements QuizManagerListener, AdapterView.OnItemClickListener {

    //MARK: Constants
    public static final int TEMPO_DELAY = 1000;
    /**
     * Milliseconds between two steps of the start countdown.
     */
    public static final int COUNTDOWN_DELAY = 1000;
    /**
     * Milliseconds taken off the challenge duration for each learner level in buildQuizManager.
     */
    public static final long LEVEL_TIMER_MALUS = 2 * 1000;
    public static final String BACKSTACK_CODE = "QuizFragment";

    //MARK: Types
    private enum QuizFragmentState
    {
        QuizFragmentStateQuestion,
        QuizFragmentStateCorrection,
        QuizFragmentStateUserDidAnswer
    }

    //MARK: Instance Attributes
    protected LinearLayout opponentView;
    private TextView countDownTextView;
    private TextView remainingTimeTextView;
    private TextView questionTextView;
    private ImageView questionImageView;
    private GridView answersGridView;
    private QuizProgressFragment quizProgress;
    private View supportView;
    private QuizManager quizManager;
    /**
     * Set to the question state each time a question is shown, and to the answered state when the
     * user taps an answer.
     */
    protected QuizFragmentState state;
    private QuizFragmentAnswerAdapter answersAdapter;
    /**
     * Pending delay between an answer and the next question, kept so that the end of the challenge
     * or onDestroy can cancel it; null when no delay is pending.
     */
    private Timer drawNextQuestionTimer;

    //MARK: Instantiation
    public static QuizFragment newInstance(QuestionCategory questionCategory) {
        QuizFragment fragment = new QuizFragment();
        Bundle args = new Bundle();
        // Only the category id is stored; buildQuizManager reads it back and rebuilds the category
        // from it.
        args.putLong("_id", questionCategory.getId());
        fragment.setArguments(args);
        return fragment;
    }


    //MARK: Fragment Life Cycle

    @Override
    public void onStart() {
        super.onStart();
        // A manager that already exists is kept, so a restart only resets the step count and does
        // not rebuild the quiz or replay the countdown. The first start builds the manager, shows
        // the first question and counts down from 3.
        if (quizManager != null) {
            quizProgress.setStepsCount(quizManager.getQuestionsCount());
        }
        else {
            quizManager = this.buildQuizManager();
            quizProgress.setStepsCount(quizManager.getQuestionsCount());
            this.configureWithQuestion(quizManager.drawAQuestion());
            this.animateCountDown(3);
        }
    }

    protected QuizManager buildQuizManager() {
        QuestionCategory questionCategory = QuestionCategory.helper().buildObject(getArguments().getLong("_id"));
        ConfigurationManager sharedInstance = ConfigurationManager.sharedInstance();
        // The configuration holds durations as Integer seconds, and they are converted to
        // milliseconds here.
        long defaultChallengeDuration = ((Integer)sharedInstance.valueForQuizConfigurationKey("defaultChallengeDuration")) * 1000;
        long minChallengeDuration = ((Integer)sharedInstance.valueForQuizConfigurationKey("minChallengeDuration")) * 1000;
        // One second is added to the default, then two seconds are taken off per level, with the
        // minimum as a floor. With a 30 s default, a 10 s minimum and level 3: 30000 + 1000 - 6000
        // = 25000 ms. At level 20 the sum is -9000, so 10000 ms is used.
        long challengeDuration = Math.max(defaultChallengeDuration + 1 * 1000 - User.currentUser().getLearner().getLevel() * LEVEL_TIMER_MALUS, minChallengeDuration);
        int questionsCount = (Integer)sharedInstance.valueForQuizConfigurationKey("questionsCount");
        return new QuizManager(questionCategory, questionsCount, challengeDuration, this);
    }

    /**
     * Shows currentDelay, then calls itself with currentDelay - 1 one second later. At 0 it shows
     * the localized "go" caption, and one second after that it starts the challenge. Starting from
     * 3, the screen shows 3, 2, 1, go over about four seconds.
     */
    private void animateCountDown(final int currentDelay) {

        if (currentDelay > 0) {
            this.prepareCountDownLabelWithCaption(currentDelay + "", false);
        }
        else {
            this.prepareCountDownLabelWithCaption(LocalizationManager.sharedInstance().localizedString("QuizChallengeViewController.go.caption"), true);
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One task per timer: its thread ends with it.
                timer.cancel();
                Activity activity = getActivity();
                // If the fragment has been detached when the task fires, the countdown stops here
                // and the challenge is never started.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentDelay > 0) {
                            animateCountDown(currentDelay - 1);
                        }
                        else {
                            // The manager's challenge timer starts only here, after the "go" step,
                            // so the countdown does not use up challenge time.
                            quizManager.startChallenge();
                            supportView.setVisibility(View.VISIBLE);
                            countDownTextView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, COUNTDOWN_DELAY);
    }

    /**
     * Subclasses may override this. lastStep is true only for the "go" caption, and the base
     * version sets only the text.
     */
    protected void prepareCountDownLabelWithCaption(String caption, boolean lastStep) {
        countDownTextView.setText(caption);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);

        countDownTextView = (TextView)view.findViewById(R.id.fragment_quiz_countdown_textView);
        opponentView = (LinearLayout)view.findViewById(R.id.fragment_quiz_opponentview);
        remainingTimeTextView = (TextView)view.findViewById(R.id.fragment_quiz_remainingTime_textView);
        questionTextView = (TextView)view.findViewById(R.id.fragment_quiz_question_textview);
        questionImageView = (ImageView)view.findViewById(R.id.fragment_quiz_question_imageview);
        answersGridView = (GridView)view.findViewById(R.id.fragment_quiz_answers_gridview);
        supportView = view.findViewById(R.id.fragment_quiz_support_view);
        TextView opponentTitle = (TextView)opponentView.findViewById(R.id.fragment_quiz_opponentview_title_textview);
        TextView opponentName = (TextView)opponentView.findViewById(R.id.fragment_quiz_opponentview_name_textview);
        ConfigurationManager sharedInstance = ConfigurationManager.sharedInstance();
        countDownTextView.setTextColor(sharedInstance.colorForKey("texts.color.countdown.text"));
        remainingTimeTextView.setTextColor(sharedInstance.colorForKey("texts.color.quizTimerCaption.text"));
        questionTextView.setTextColor(sharedInstance.colorForKey("texts.color.quizQuestion.text"));
        opponentTitle.setTextColor(sharedInstance.colorForKey("texts.color.about.text"));
        opponentName.setTextColor(sharedInstance.colorForKey("texts.color.about.text"));

        // The progress fragment is added to the activity container only once and is kept when the
        // view is recreated. Its cursor is reset every time the view is built.
        if (quizProgress == null) {
            quizProgress = this.buildProgressFragment();
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.quiz_fragment_container_view, quizProgress).commit();
        }
        quizProgress.resetCursor();
        TypefaceManager typefaceSharedInstance = TypefaceManager.sharedInstance();
        typefaceSharedInstance.configureViewTypeface(countDownTextView, "FUTURA_BOLD");
        typefaceSharedInstance.configureViewTypeface(remainingTimeTextView, "FUTURA_HEAVY");
        typefaceSharedInstance.configureViewTypeface(questionTextView, "FUTURA_STD");
        typefaceSharedInstance.configureViewTypeface(opponentTitle, "FUTURA_BOLD");
        typefaceSharedInstance.configureViewTypeface(opponentName, "FUTURA_BOLD");

        answersGridView.setOnItemClickListener(this);

        // INVISIBLE keeps the layout space of the support view until the countdown ends; the
        // opponent view is removed from the layout entirely.
        supportView.setVisibility(View.INVISIBLE);
        opponentView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Subclasses may override this to supply their own progress fragment.
     */
    protected QuizProgressFragment buildProgressFragment() {
        return QuizProgressFragment.newInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        GATracker.sharedInstance().trackView("Quiz");

    }


    //MARK: View Configuration

    protected void configureWithQuestion(Question question) {
        // The grid is enabled again here because delayedDrawNextQuestion disabled it while the
        // last answer was shown.
        this.state = QuizFragmentState.QuizFragmentStateQuestion;
        answersGridView.setEnabled(true);

        // A non-empty image name takes precedence over the text. The hidden view stays INVISIBLE
        // so the layout does not shift between questions.
        if ((question.getImage() != null) && (question.getImage().length() != 0)) {
            questionImageView.setImageDrawable(question.questionImage(this.getActivity()));
            questionImageView.setVisibility(View.VISIBLE);
            questionTextView.setVisibility(View.INVISIBLE);
        }
        else {
            String questionCaption = question.getQuestion();
            questionTextView.setText(questionCaption);
            questionImageView.setVisibility(View.INVISIBLE);
            questionTextView.setVisibility(View.VISIBLE);
        }

        // A new adapter for each question clears the marks left from the previous answer.
        answersAdapter = new QuizFragmentAnswerAdapter(getActivity(), question);
        answersGridView.setAdapter(answersAdapter);

        // When this configuration flag is set, the progress target shows the image of the current
        // question's tag.
        if ((Boolean)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("questionCategoryAsRocketTarget")) {
            quizProgress.updateTargetImage(question.questionTagImage());
        }
    }


    //MARK: QuizManager Callbacks
    protected void drawNextQuestion() {
        // Reached after the answer pause or when the challenge finishes. The quiz ends only when
        // the manager has no question left.
        if (quizManager.hasNextQuestion()) {
            this.configureWithQuestion(quizManager.drawAQuestion());
        }
        else {
            this.quizComplete();
        }
    }

    private void quizComplete() {
        // Badges and level changes are computed here, before displayResult reads getWonBadges and
        // getUserDidChangeLevel.
        answersAdapter.setChallengeOver(true);
        quizManager.computeBadgesAndUpdateUserStatistics();

        // Waits one more TEMPO_DELAY so the marking of the last answer stays visible before the
        // screen changes.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayResult();
                        }
                    });
                }
            }
        }, TEMPO_DELAY);

    }

    protected void displayResult() {
        NavigationEvent navigationEvent = null;
        // Priority order: won badges first, starting at index 0, then a level change, then the
        // plain result. Only the plain result screen is pushed with a back-stack tag.
        if (quizManager.getWonBadges().size() > 0) {
            Fragment fragment = WonBadgeFragment.newInstance(quizManager, 0);
            navigationEvent = NavigationEvent.pushNavigationEvent(fragment);
        }
        else if (quizManager.getUserDidChangeLevel()) {
            Fragment fragment = LevelUpFragment.newInstance(quizManager);
            navigationEvent = NavigationEvent.pushNavigationEvent(fragment);
        }
        else {
            Fragment fragment = QuizResultFragment.newInstance(quizManager);
            navigationEvent = NavigationEvent.pushNavigationEvent(fragment, "QuizResultFragment");
        }
        EventBus.getDefault().post(navigationEvent);
    }

    private void refreshTimerWithDuration(long duration) {
        // "%.2f" uses the default locale, which can produce a comma, so the comma is replaced with
        // a dot. For example, 7250 ms becomes "7.25", which the indexOf below then looks for.
        String seconds = String.format("%.2f", (float)(duration / 1000.0)).replace(",", ".");
        HashMap<String, String> mappings = new HashMap<String, String>();
        mappings.put("TIME", seconds);
        String textValue = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("QuizChallengeViewController.seconds.format", mappings);
        SpannableString ss = new SpannableString(textValue);
        // Colors the time, such as "12.34" or "9.50", where the localized text placed it.
        int timeStart = textValue.indexOf(seconds);
        // indexOf returns -1 when the localized format does not contain the time, and the text is
        // then left uncoloured.
        if (timeStart >= 0) {
            ss.setSpan(new ForegroundColorSpan(ConfigurationManager.sharedInstance().colorForKey("texts.color.quizTimer.text")), timeStart, timeStart + seconds.length(), 0);
        }
        // The text is set only once the view field has been assigned.
        if (remainingTimeTextView != null) {
            remainingTimeTextView.setText(ss, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void quizManagerDidUpdateTimer(QuizManager aManager, long remainingDuration) {
        this.refreshTimerWithDuration(remainingDuration);
    }

    @Override
    public void quizManagerDidFinishChallenge(QuizManager aManager) {
        remainingTimeTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizChallengeViewController.timesUp.format"));

        // Cancels the pending draw so the question is not drawn twice, once here and once when the
        // timer fires.
        if (drawNextQuestionTimer != null) {
            drawNextQuestionTimer.cancel();
            drawNextQuestionTimer = null;
        }
        this.drawNextQuestion();
    }

    @Override
    public void quizManagerUserDidChooseWrongAnswerForQuestion(QuizManager aManager, Answer anAnswer, Question aQuestion) {
        // Wrong answer: the cursor moves down, the device vibrates for 500 ms when a vibrator is
        // available, the click and wrong sounds play, and the next question follows after a pause.
        quizProgress.moveCursorDown();
        Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.WrongAnswerSoundEffet);
        this.delayedDrawNextQuestion();

    }

    @Override
    public void quizManagerUserDidChooseCorrectAnswerForQuestion(QuizManager aManager, Answer anAnswer, Question aQuestion) {
        // Correct answer: the cursor moves up, the next question is scheduled, and the click and
        // right sounds play.
        quizProgress.moveCursorUp();
        this.delayedDrawNextQuestion();
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.RightAnswerSoundEffet);
    }

    private void delayedDrawNextQuestion() {
        // Disabling the grid blocks a second tap during the pause; configureWithQuestion enables
        // it again.
        answersGridView.setEnabled(false);

        final Timer timer = new Timer();
        // The field keeps the same timer as the local variable, so quizManagerDidFinishChallenge
        // and onDestroy can cancel it.
        drawNextQuestionTimer = timer;
        drawNextQuestionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawNextQuestion();
                        // Cleared after the draw so that a finished timer is not cancelled later
                        // by the end of the challenge or by onDestroy.
                        drawNextQuestionTimer = null;
                    }
                });
            }
        }, TEMPO_DELAY);
    }

    //MARK: AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        // All marking happens here before the manager is told of the answer. A wrong tap also
        // highlights the correct answer.
        QuizFragmentAnswerAdapter theAdapter = (QuizFragmentAnswerAdapter)answersGridView.getAdapter();
        Answer userAnswer = (Answer)theAdapter.getItem(position);
        theAdapter.setUserAnswer(userAnswer);
        this.state = QuizFragmentState.QuizFragmentStateUserDidAnswer;
        if (!quizManager.getCurrentQuestion().isCorrectAnswer(userAnswer)) {
            Question currentQuestion = quizManager.getCurrentQuestion();
            // The search stops at the first correct answer it finds, so only that one is
            // highlighted.
            for (int i=0;i<answersGridView.getAdapter().getCount();i++) {
                Answer possibleAnswer = (Answer) answersGridView.getItemAtPosition(i);
                if (currentQuestion.isCorrectAnswer(possibleAnswer)) {
                    theAdapter.configureCorrectAnswerView(theAdapter.getViewForItemAtPosition(i));
                    break;
                }
            }
            theAdapter.configureWrongAnsweredView(view);
        }
        else {
            theAdapter.configureRightAnsweredView(view);
        }
        // The manager receives the answer only after the views are marked.
        quizManager.userDidAnswer(userAnswer);
    }

    //MARK: Memory Management
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending draw so that no question is drawn after the fragment is destroyed.
        if (drawNextQuestionTimer != null) {
            drawNextQuestionTimer.cancel();
            drawNextQuestionTimer = null;
        }
    }

    /**
     * Gives subclasses access to the manager that onStart builds; it is null before the first
     * onStart.
     */
    protected QuizManager getQuizManager() {
        return quizManager;
    }
}
