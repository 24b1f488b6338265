package com.cylelix.quiz.core.data.quizManager.types;

/**
 * How the next question is drawn: at random, or in position order.
 */
public enum QuizDrawMethod {
    Randomize("random"),
    Sorted("sorted");

    private final String value;

    QuizDrawMethod(String value) {
        this.value = value;
    }

    /**
     * An unknown or null value gives Randomize.
     */
    public static QuizDrawMethod drawMethodForValue(String value) {
        for (QuizDrawMethod method : values()) {
            if (method.value.equalsIgnoreCase(value)) {
                return method;
            }
        }
        return Randomize;
    }
}
