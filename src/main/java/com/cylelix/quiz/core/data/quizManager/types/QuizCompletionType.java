package com.cylelix.quiz.core.data.quizManager.types;

/**
 * When a quiz ends besides its timer: on enough right answers, or also once every question of the
 * category was answered.
 */
public enum QuizCompletionType {
    Standard("standard"),
    AllQuestionsPresented("allQuestionsPresented");

    private final String value;

    QuizCompletionType(String value) {
        this.value = value;
    }

    /**
     * An unknown or null value gives Standard.
     */
    public static QuizCompletionType completionTypeForValue(String value) {
        for (QuizCompletionType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Standard;
    }
}
