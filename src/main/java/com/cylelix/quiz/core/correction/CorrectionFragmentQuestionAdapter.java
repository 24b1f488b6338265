/*
 * Builds each correction page from the quiz manager's answered questions, pairing the question at
 * a pager position with the answer the user gave to it. The page count and every page are read
 * from QuizManager whenever the pager asks for them, so the pages follow the state of its lists at
 * that moment.
 */
package com.cylelix.quiz.core.correction;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

/**
 * One correction page per answered question, in the order they were answered.
 */
public class CorrectionFragmentQuestionAdapter extends FragmentStatePagerAdapter {

    private final QuizManager quizManager;

    public CorrectionFragmentQuestionAdapter(FragmentActivity activity, QuizManager quizManager) {
        super(activity.getSupportFragmentManager());
        this.quizManager = quizManager;
    }

    @Override
    public Fragment getItem(int position) {
        Question question = quizManager.getAnsweredQuestions().get(position);
        // The question itself is the key into the user-answers map, so the page receives exactly
        // the answer recorded for that question.
        return CellFragmentQuestion.newInstance(question, quizManager.getUserAnswers().get(question));
    }

    @Override
    public int getCount() {
        return quizManager.getAnsweredQuestions().size();
    }
}
