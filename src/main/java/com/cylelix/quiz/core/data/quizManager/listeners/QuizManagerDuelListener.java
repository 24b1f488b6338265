/*
 * Extends the quiz listener with two callbacks for duels, each one passing the duel manager that
 * replays the opponent.
 */
package com.cylelix.quiz.core.data.quizManager.listeners;

import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;

/**
 * Also told of the replayed opponent's answers.
 */
public interface QuizManagerDuelListener extends QuizManagerListener {

    void quizManagerOpponentDidChooseCorrectAnswer(QuizManagerDuel quizManager);

    void quizManagerOpponentDidChooseWrongAnswer(QuizManagerDuel quizManager);
}
