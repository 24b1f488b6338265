package com.cylelix.quiz.core.data.quizManager.types;

/**
 * The outcome of a duel for the player who answers it.
 */
public enum QuizDuelResult {
    Unknown,
    Win,
    Lose,
    Draw
}
