/*
 * Runs one timed quiz round over a single question category. It draws questions, records answers,
 * and keeps a running net right-answer count and streak. The round stops when the target count is
 * reached, when every category question has been answered (for the all-questions completion type),
 * or when the countdown runs out. Callers construct it, call startChallenge, then alternate
 * drawAQuestion and userDidAnswer while hasNextQuestion holds. Afterwards
 * computeBadgesAndUpdateUserStatistics scores the round, unlocks badges, updates the learner's
 * level and saves a session. Parcelling writes only ids and scalars, and the read constructor
 * rebuilds objects through the database helpers.
 */
package com.cylelix.quiz.core.data.quizManager;

import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;

import com.cylelix.quiz.core.data.badgeCondition.BadgeCondition;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.data.model.SQLObject;
import com.cylelix.quiz.core.data.model.SQLObjectHelper;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerListener;
import com.cylelix.quiz.core.data.quizManager.types.QuizCompletionType;
import com.cylelix.quiz.core.data.quizManager.types.QuizDrawMethod;
import com.cylelix.quiz.core.data.serverConnection.connections.LoginServerConnection;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.SoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuizManager implements Parcelable {

	/**
	 * Set by startChallenge; stopChallenge and writeToParcel dereference it, so the challenge must
	 * be started before an answer completes it or the manager is parcelled.
	 */
	protected Date startDate;
	/**
	 * Elapsed milliseconds, capped at challengeDuration, fixed once by stopChallenge.
	 */
	private long totalQuizDuration;
	private int questionsCount;
	/**
	 * Net count: a wrong answer subtracts one (floored at 0), so this can be lower than the size
	 * of rightAnsweredQuestions.
	 */
	private int rightAnswersCount;
	private QuestionCategory questionCategory;
	/**
	 * Seeded from the learner's stored streak, so a streak carries over between rounds.
	 */
	private int rightAnswersSeries;
	private int maxRightAnswersSeries;
	private long challengeDuration;
	protected boolean challengeOver;
	private boolean userDidChangeLevel;
	private int computedUserScore;
	private int timeBonus;
	private int badgesBonus;
	private boolean userDidCompleteChallenge;
	private Session sessionData;
	
	private List<Question> rightAnsweredQuestions;
	private List<Question> answeredQuestions;
	private List<Badge> wonBadges;
	/**
	 * Correct answers that earn points; each wrong answer drops the most recent entry.
	 */
	private List<Question> rightAnsweredQuestionsSeries;
	/**
	 * Keyed by question, so a re-answered question keeps only its latest answer while
	 * answeredQuestions lists it twice.
	 */
	private Map<Question, Answer> userAnswers;
	private QuizManagerListener listener;
	private Question currentQuestion;
	private QuizDrawMethod drawMethod;
	private QuizCompletionType completionType;
	
	private CountDownTimer challengeRefreshUITimer;
	
	public QuizManager(QuestionCategory category, int questionsCount, long challengeDuration, QuizManagerListener listener) {
		QuizConfiguration configuration = category.getQuizConfiguration();
		this.listener = listener;
		questionCategory = category;
		// A positive configured question count overrides the argument.
		if (configuration != null && configuration.getQuizQuestionsCount() > 0)
			this.questionsCount = configuration.getQuizQuestionsCount();
		else
			this.questionsCount = questionsCount;
		// The configured duration is in seconds (60 becomes 60000 ms) and is used only when the
		// configured question count is positive; otherwise the argument, already in milliseconds,
		// is kept.
		if (configuration != null && configuration.getQuizQuestionsCount() > 0)
			this.challengeDuration = configuration.getQuizDuration() * 1000;
		else
			this.challengeDuration = challengeDuration;
		// Without a configuration the round falls back to random drawing and standard completion.
		if (configuration != null)
			drawMethod = QuizDrawMethod.drawMethodForValue(configuration.getDrawMethod());
		else
			drawMethod = QuizDrawMethod.Randomize;
		if (configuration != null)
			completionType = QuizCompletionType.completionTypeForValue(configuration.getQuizEndCondition());
		else
			completionType = QuizCompletionType.Standard;
		// Needs a current user with a learner, since the streaks are read from it.
		configureQuizManager();
	}
	
	/**
	 * Resets per-round lists and counters and seeds both streak values from the current learner.
	 */
	protected void configureQuizManager() {
		answeredQuestions = new ArrayList<>();
		userAnswers = new HashMap<>();
		rightAnsweredQuestionsSeries = new ArrayList<>();
		rightAnsweredQuestions = new ArrayList<>();
		challengeOver = false;
		rightAnswersCount = 0;
		Learner currentLearner = User.currentUser().getLearner();
		rightAnswersSeries = currentLearner.getCurrentRightAnswersSeries();
		maxRightAnswersSeries = currentLearner.getMaxRightAnswersSeries();
	}
	
	/**
	 * currentQuestion must have been set by drawAQuestion. Counters are updated before the
	 * listener is notified, so callbacks see the new totals. Finishing by answers only stops the
	 * timer; quizManagerDidFinishChallenge is sent only from the timeout path.
	 */
	public void userDidAnswer(Answer answer) {
		userAnswers.put(currentQuestion, answer);
		answeredQuestions.add(currentQuestion);
		if (currentQuestion.isCorrectAnswer(answer)) {
			rightAnsweredQuestions.add(currentQuestion);
			userDidChooseRightAnswer(answer);
			listener.quizManagerUserDidChooseCorrectAnswerForQuestion(this, answer, currentQuestion);
		}
		else {
			userDidChooseWrongAnswer(answer);
			listener.quizManagerUserDidChooseWrongAnswerForQuestion(this, answer, currentQuestion);
		}
		if (checkChallengeCompleted()){
			stopChallenge();
			SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ChallengeCompleted);
		}
	}

	/**
	 * With questionsCount 10, a net count of 10 ends the round. Under AllQuestionsPresented it
	 * also ends once the number of distinct answered questions equals the category's question
	 * count.
	 */
	protected boolean checkChallengeCompleted() {
		boolean challengeCompleted = rightAnswersCount >= questionsCount;
		if (!challengeCompleted && completionType == QuizCompletionType.AllQuestionsPresented)
			if (userAnswers.size() == questionCategory.getQuestionsCount())
				challengeCompleted = true;
		return challengeCompleted;
	}

	/**
	 * Example: a net count of 3 becomes 2, and 0 stays 0. The streak is folded into the maximum
	 * before it is reset.
	 */
	protected void userDidChooseWrongAnswer(Answer answer) {
		rightAnswersCount--;
		if (rightAnswersCount < 0)
			rightAnswersCount = 0;
		if (maxRightAnswersSeries < rightAnswersSeries)
			maxRightAnswersSeries = rightAnswersSeries;
		rightAnswersSeries = 0;
		if (rightAnsweredQuestionsSeries.size() > 0)
			rightAnsweredQuestionsSeries.remove(rightAnsweredQuestionsSeries.size() - 1);
	}

	/**
	 * The right-answered flag is persisted at once, so theme tracking later counts this question
	 * as done.
	 */
	protected void userDidChooseRightAnswer(Answer answer) {
		currentQuestion.setRightAnswered(true);
        Question.helper().saveObject(currentQuestion);
		rightAnswersCount++;
		rightAnswersSeries++;
		rightAnsweredQuestionsSeries.add(currentQuestion);
	}
	
	/**
	 * The presented count is incremented and saved before the question is shown, so a count of 1
	 * in computeUserScore means this is its first showing.
	 */
	public Question drawAQuestion() {
		Question question = drawNextQuestion();
		question.incrementPresentedCount();
        Question.helper().saveObject(question);
		currentQuestion = question;
		return question;
	}
	
	/**
	 * Randomize excludes questions already answered this round; Sorted asks for the question after
	 * the current one, which is null before the first draw.
	 */
	protected Question drawNextQuestion() {
		Question question = null;
		switch (drawMethod) {
			case Randomize:
				question = questionCategory.randomQuestion(answeredQuestions);
				break;
			case Sorted:
				question = questionCategory.questionAfter(currentQuestion);
				break;
		}
		return question;
	}
	
	/**
	 * False once the timer has expired or stopChallenge ran, or once the completion check passes.
	 */
	public boolean hasNextQuestion() {
		return !challengeOver && !checkChallengeCompleted();
	}
	
	/**
	 * Ticks every 50 ms to refresh the listener's timer display; expiry routes to challengeOver.
	 */
	public void startChallenge() {
		startDate = new Date();
		challengeRefreshUITimer = new CountDownTimer(challengeDuration, 50) {
			@Override
			public void onTick(long millisUntilFinished) {
				tick(millisUntilFinished);
			}			
			@Override
			public void onFinish() {
				challengeOver();
			}
		}.start();
	}
	
	
	protected void tick(long millisUntilFinished) {
		listener.quizManagerDidUpdateTimer(this, millisUntilFinished);
	}
	
	/**
	 * Timeout path: plays the game-over sound, freezes the duration, then tells the listener the
	 * round ended.
	 */
	protected void challengeOver() {
		SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.GameOver);
		stopChallenge();
		listener.quizManagerDidFinishChallenge(this);
	}
	
	/**
	 * Badges are computed before the score because badge bonuses feed into it. Example level
	 * change: current 80, round 50, threshold 100 gives 130 > 100, so the level rises by one and
	 * 30 is carried over; at most one level is gained per call.
	 */
	public void computeBadgesAndUpdateUserStatistics() {
		if (maxRightAnswersSeries < rightAnswersSeries)
			maxRightAnswersSeries = rightAnswersSeries;
		User currentUser = User.currentUser();
		Learner currentLearner = currentUser.getLearner();
		currentLearner.updateAnswersStatistics(rightAnswersSeries, maxRightAnswersSeries);
		computeWonBadges();
		int userScore = computeUserScore();
		int levelScore = currentLearner.pointsToCompleteCurrentLevel();
		int score = currentLearner.getCurrentScore() + userScore;
		if (score > levelScore) {
			userDidChangeLevel = true;
			currentLearner.incrementLevel();
	        currentLearner.setCurrentScore(score - levelScore);
	        GATracker.sharedInstance().trackDataEvent("levelUp", Integer.toString(currentLearner.getLevel()));
		} else
			currentLearner.setCurrentScore(score);
		
		questionCategory.updateStatisticsWithScore(userScore);
		computedUserScore = userScore;
		
		currentLearner.updateTotalScore(userScore);
		
		refreshThemesTracking();
		sessionData = insertSessionData();
        Session.helper().saveObject(sessionData);
        // Server sync runs only for users that have a uid; local saves happen either way.
        if (User.currentUser().getUid() != null) {
            LoginServerConnection.saveUserData();
        }

        User.helper().saveObject(currentUser);
        Learner.helper().saveObject(currentLearner);
    }
    
	/**
	 * Requires stopChallenge (for the duration) and computeWonBadges (for wonBadges) to have run.
	 * Each streak question earns first-showing or repeat points from the quiz configuration.
	 */
	protected int computeUserScore() {
		int userScore = 0;
		
		for (Question question : rightAnsweredQuestionsSeries) {
			if (question.getPresentedCount() == 1)
				userScore += (int)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("rightAnswerPoints");
			else
				userScore += (int)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("rightAnswerAlreadyAnsweredPoints");
		}
		
		// Example: 40 base points, 30 s used of 60 s gives multiplier 0.5 and a time bonus of 20;
		// using the full duration gives 0.
		double scoreMultiplier = 1.0 - (double)totalQuizDuration / challengeDuration;
		timeBonus = (int)Math.ceil(userScore * scoreMultiplier);
		if (timeBonus < 0)
			timeBonus = 0;
		
		// Full completion doubles only the base points; the time bonus was already taken from the
		// undoubled base.
		if (rightAnswersCount == questionsCount) {
			userScore *= 2;
			userDidCompleteChallenge = true;
			GATracker.sharedInstance().trackDataEvent("quizCompleted", null);
		}
		userScore += timeBonus;
		
		badgesBonus = 0;
		for (Badge badge : wonBadges) {
			badgesBonus += badge.getScoreBonus();
			GATracker.sharedInstance().trackDataEvent("badgeUnlocked", badge.name());
		}
		
		userScore += badgesBonus;
		return userScore;
	}

	/**
	 * Builds a Session from a property map; saving is left to the caller.
	 */
	protected Session insertSessionData() {
		Map<String, Object> properties = new HashMap<>();
		prepareSessionData(properties);
		return new Session(properties);
	}

	/**
	 * score is a percentage, time is in seconds, created is the start time in Unix seconds rounded
	 * up, and progress is the category progress scaled to a percentage.
	 */
	private void prepareSessionData(Map<String, Object> properties) {
		properties.put("score", computedSessionScore());
		properties.put("time", (double)(totalQuizDuration) / 1000);
		properties.put("points", computedUserScore);
		properties.put("activityId", questionCategory.getUid());
		properties.put("trainingId", Training.currentTraining().getUid());
		properties.put("level", User.currentUser().getLearner().getLevel());
		properties.put("uploading", false);
		properties.put("canBeUploaded", true);
		properties.put("created", (int)Math.ceil(startDate.getTime() / 1000.0));
		properties.put("progress", questionCategory.getProgress() * 100.0);
	}
	
	/**
	 * For each incomplete category, questions not yet answered right are counted; zero marks it
	 * completed. The answered count is refreshed and saved either way. The early return keeps
	 * allThemesCompleted from firing when nothing was pending.
	 */
	private void refreshThemesTracking() {
		List<QuestionCategory> categories = QuestionCategory.helper().buildObjects(QuestionCategory.helper().allObjectsCursorWithCondition(QuestionCategory.nonCompletedCategoriesCondition()));
		int notCompletedThemesCount = categories.size();
		int unansweredQuestionsCount;

		if (notCompletedThemesCount == 0)
			return;
		
		Cursor cursor;
		for (QuestionCategory category : categories) {
			cursor = Question.helper().allObjectsCursorWithCondition(category.nonRightAnsweredQuestionsCondition());
			unansweredQuestionsCount = cursor.getCount();
			if (unansweredQuestionsCount == 0) {
				category.setCompleted(true);
				notCompletedThemesCount--;
				GATracker.sharedInstance().trackDataEvent("themeCompleted", category.getName());
			}
			category.setAnsweredQuestions(category.getQuestionsCount() - unansweredQuestionsCount);
			QuestionCategory.helper().saveObject(category);
			cursor.close();
		}
		// Fires only when every category that was still incomplete became completed in this pass.
		if (notCompletedThemesCount == 0) {
			GATracker.sharedInstance().trackDataEvent("allThemesCompleted", null);
		}
	}
	
	/**
	 * The guard makes repeat calls harmless, so the answer and timeout paths can both reach it.
	 */
	protected void stopChallenge() {
		if (!challengeOver) {
			totalQuizDuration = Math.min(challengeDuration, (new Date()).getTime() - startDate.getTime());
			challengeOver = true;
			if (challengeRefreshUITimer != null)
				challengeRefreshUITimer.cancel();
			challengeRefreshUITimer = null;
		}
	}
	
	/**
	 * Checks every badge not yet won, in reversed database order, against this manager's state;
	 * met badges are unlocked, saved and collected for the bonus.
	 */
	private void computeWonBadges() {
		wonBadges = new ArrayList<>();
		Cursor cursor = Badge.helper().allObjectsCursorWithCondition(Badge.notWonBadgesCondition());
		List<Badge> availableBadges = Badge.helper().buildObjects(cursor);
		cursor.close();
		Collections.reverse(availableBadges);
		for (Badge badge : availableBadges) {
			if (((BadgeCondition)badge.getCondition()).conditionMet(this)) {
				badge.setUnlocked(true);
				wonBadges.add(badge);
				Badge.helper().saveObject(badge);
			}
		}
	}
	
	/**
	 * Writes only ids and scalars, in an order the parcel constructor must read back exactly. The
	 * listener, current question, draw method, completion type and timer are not written.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(startDate.getTime());
		parcel.writeLong(totalQuizDuration);
		parcel.writeInt(questionsCount);
		parcel.writeInt(rightAnswersCount);
		parcel.writeLong(questionCategory.getId());
		parcel.writeInt(rightAnswersSeries);
		parcel.writeInt(maxRightAnswersSeries);
		parcel.writeLong(challengeDuration);
		parcel.writeInt(challengeOver ? 1 : 0);
		
		parcel.writeInt(userDidChangeLevel ? 1 : 0);
		parcel.writeInt(computedUserScore);
		parcel.writeInt(timeBonus);
		parcel.writeInt(badgesBonus);
		parcel.writeInt(userDidCompleteChallenge ? 1 : 0);
		// -1 marks that no session has been created yet.
		parcel.writeLong(sessionData != null ? sessionData.getId() : -1);
		
		writeIDsFromSQLObjectsToParcel(rightAnsweredQuestions, parcel);
		writeIDsFromSQLObjectsToParcel(answeredQuestions, parcel);
		writeIDsFromSQLObjectsToParcel(wonBadges, parcel);
		writeIDsFromSQLObjectsToParcel(rightAnsweredQuestionsSeries, parcel);
		// Question ids become string keys mapped to answer ids.
		Map<String, Long> userAnswersMapIDs = new HashMap<>();
		for (Question question : userAnswers.keySet())
			userAnswersMapIDs.put("" + question.getId(), userAnswers.get(question).getId());
		parcel.writeMap(userAnswersMapIDs);
	}
	
	private void writeIDsFromSQLObjectsToParcel(List<? extends SQLObject> objects, Parcel parcel) {
		List<Long> objectsIDS = new ArrayList<>(objects.size());
		for (SQLObject object : objects)
			objectsIDS.add(object.getId());
		parcel.writeList(objectsIDS);
	}
	
	/**
	 * Reads fields in the same order writeToParcel wrote them and reloads each object from the
	 * database by id.
	 */
	public QuizManager(Parcel parcel) {
		startDate = new Date(parcel.readLong());
		totalQuizDuration = parcel.readLong();
		questionsCount = parcel.readInt();
		rightAnswersCount = parcel.readInt();
		questionCategory = QuestionCategory.helper().buildObject(parcel.readLong());
		rightAnswersSeries = parcel.readInt();
		maxRightAnswersSeries = parcel.readInt();
		challengeDuration = parcel.readLong();
		challengeOver = parcel.readInt() == 1;
		userDidChangeLevel = parcel.readInt() == 1;
		computedUserScore = parcel.readInt();
		timeBonus = parcel.readInt();
		badgesBonus = parcel.readInt();
		userDidCompleteChallenge = parcel.readInt() == 1;
		long sessionID = parcel.readLong();
		if (sessionID != -1)
			sessionData = Session.helper().buildObject(sessionID);
		rightAnsweredQuestions = (List<Question>)readSQLObjectsFromParcelIDs(parcel, Question.helper());
		answeredQuestions = (List<Question>)readSQLObjectsFromParcelIDs(parcel, Question.helper());
		wonBadges = (List<Badge>)readSQLObjectsFromParcelIDs(parcel, Badge.helper());
		rightAnsweredQuestionsSeries = (List<Question>)readSQLObjectsFromParcelIDs(parcel, Question.helper());
		@SuppressWarnings("unchecked")
		Map<String, Long> userAnswersMapIDs = parcel.readHashMap(null);
		userAnswers = new HashMap<>();
		for (String key : userAnswersMapIDs.keySet()) {
			// String keys are parsed back to question ids to rebuild the question-to-answer map.
			userAnswers.put(Question.helper().buildObject(Integer.parseInt(key)), Answer.helper().buildObject(userAnswersMapIDs.get(key)));
		}
	}
	
	/**
	 * Reads a list of ids and loads the matching objects through the given helper.
	 */
	private List<? extends SQLObject> readSQLObjectsFromParcelIDs(Parcel parcel, SQLObjectHelper<? extends SQLObject> helper) {
		List<Long> objectsIDS = new ArrayList<>();
		parcel.readList(objectsIDS, null);
		return helper.buildObjects(objectsIDS);
	}

	/**
	 * Net correct as a percentage: 7 of 10 gives 70. The float cast avoids integer division
	 * truncating to 0.
	 */
	public int computedSessionScore() {
		return (int)((float) rightAnswersCount / questionsCount * 100.0);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Used by the platform to rebuild a manager from the parcel constructor.
	 */
	public static final Parcelable.Creator<QuizManager> CREATOR = new Parcelable.Creator<QuizManager>() {
		public QuizManager createFromParcel(Parcel parcel) {

			return new QuizManager(parcel);
		}
		public QuizManager[] newArray(int size) {
			return new QuizManager[size];
		}	
	};

	public QuestionCategory getQuestionCategory() {
		return questionCategory;
	}
	
	public Question getCurrentQuestion() {
		return currentQuestion;
	}

	public boolean getUserDidCompleteChallenge() {
		return userDidCompleteChallenge;
	}

	public boolean getUserDidChangeLevel() {
		return userDidChangeLevel;
	}

	public List<Badge> getWonBadges() {
		return wonBadges;
	}

	public int getComputedUserScore() {
		return computedUserScore;
	}

	public int timeBonus() {
		return timeBonus;
	}

	public int badgesBonus() {
		return badgesBonus;
	}

	public long getTotalQuizDuration() {
		return totalQuizDuration;
	}

	public int getQuestionsCount() {
		return questionsCount;
	}

	public int getRightAnswersCount() {
		return rightAnswersCount;
	}

	public List<Question> getRightAnsweredQuestions() {
		return rightAnsweredQuestions;
	}
	
	public Map<Question, Answer> getUserAnswers() {
		return userAnswers;
	}

	public List<Question> getAnsweredQuestions() {
		return answeredQuestions;
	}

	public long getChallengeDuration() {
		return challengeDuration;
	}

	public Session getSessionData() {
		return sessionData;
	}
}
