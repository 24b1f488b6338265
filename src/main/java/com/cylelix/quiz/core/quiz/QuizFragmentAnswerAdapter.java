/*
 * Builds one cell per answer of the question and keeps it, so later calls to
 * getViewForItemAtPosition return the same view that is on screen. After an answer, the caller
 * colours chosen cells through the configure methods. Once setUserAnswer or setChallengeOver is
 * called, no row stays enabled.
 */
package com.cylelix.quiz.core.quiz;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.util.List;

/**
 * The answers of a question, one cell each; the cells of the given answer and of the right one are
 * coloured once the user answered.
 */
public class QuizFragmentAnswerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Answer> answers;
    /**
     * One cell per answer, made on first display and never recycled, so convertView is ignored and
     * a cell keeps its colours.
     */
    private final View[] views;
    private Answer userAnswer;
    private boolean challengeOver;

    public QuizFragmentAnswerAdapter(Context context, Question question) {
        this.inflater = LayoutInflater.from(context);
        this.answers = question.answers();
        this.views = new View[answers.size()];
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public Object getItem(int position) {
        return answers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return answers.get(position).getId();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row becomes disabled once an answer is set or the challenge ends, so only one tap
        // is accepted.
        return !challengeOver && userAnswer == null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cell is built only the first time its position is shown; later calls return the cached
        // one.
        if (views[position] == null) {
            TextView cell = (TextView) inflater.inflate(R.layout.cell_fragment_quiz_answer, parent, false);
            cell.setText(answers.get(position).getCaption());
            cell.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));
            TypefaceManager.sharedInstance().configureViewTypeface(cell, "FUTURA_STD");
            views[position] = cell;
        }
        return views[position];
    }

    /**
     * The view shown for the answer at this position, or null before it was shown.
     */
    public View getViewForItemAtPosition(int position) {
        return views[position];
    }

    private void configureAnswerView(View view, String colorKey) {
        // A null view, for an answer not yet displayed, is skipped without error.
        if (view != null) {
            view.setBackgroundColor(ConfigurationManager.sharedInstance().colorForKey(colorKey));
            ((TextView) view).setTextColor(Color.WHITE);
        }
    }

    public void configureCorrectAnswerView(View view) {
        // Uses the same colour key as configureRightAnsweredView, so both look the same.
        configureAnswerView(view, "texts.color.rightAnswer.text");
    }

    public void configureWrongAnsweredView(View view) {
        // Sets the background from the wrong-answer colour and the text to white.
        configureAnswerView(view, "texts.color.wrongAnswer.text");
    }

    public void configureRightAnsweredView(View view) {
        configureAnswerView(view, "texts.color.rightAnswer.text");
    }

    public void setUserAnswer(Answer userAnswer) {
        this.userAnswer = userAnswer;
    }

    public void setChallengeOver(boolean challengeOver) {
        this.challengeOver = challengeOver;
    }
}
