package com.cylelix.quiz.core.data.quizManager.listeners;

import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

/**
 * Told by a QuizManager of the timer, the user's answers and the end of the challenge.
 */
public interface QuizManagerListener {

    void quizManagerDidUpdateTimer(QuizManager quizManager, long remainingTime);

    void quizManagerDidFinishChallenge(QuizManager quizManager);

    void quizManagerUserDidChooseWrongAnswerForQuestion(QuizManager quizManager, Answer answer, Question question);

    void quizManagerUserDidChooseCorrectAnswerForQuestion(QuizManager quizManager, Answer answer, Question question);
}
