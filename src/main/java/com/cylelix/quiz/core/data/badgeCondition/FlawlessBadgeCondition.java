/*
 * Adds a check that every answered question was answered right to the category condition. The
 * factory sets the category first, so the condition can be matched and archived.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

/**
 * A quiz of the category completed without a wrong answer.
 */
public class FlawlessBadgeCondition extends CategoryBadgeCondition
{
    public static FlawlessBadgeCondition flawlessBadgeCondition(QuestionCategory questionCategory)
    {
        FlawlessBadgeCondition condition = new FlawlessBadgeCondition();
        condition.setQuestionCategory(questionCategory);
        return condition;
    }

    @Override
    public boolean conditionMet(QuizManager quizManager)
    {
        // Compares the sizes of the two lists; 10 answered with 9 right fails even when the base
        // check passes.
        return super.conditionMet(quizManager)
                && quizManager.getAnsweredQuestions().size() == quizManager.getRightAnsweredQuestions().size();
    }
}
