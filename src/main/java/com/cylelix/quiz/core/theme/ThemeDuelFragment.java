/*
 * Reuses the category list but, on a pick, starts a duel against a given opponent instead of a
 * plain quiz. The opponent's JSON is stored as text in the fragment's arguments and parsed again
 * when a category is chosen.
 */
package com.cylelix.quiz.core.theme;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pick of a category for a duel against the given opponent.
 */
public class ThemeDuelFragment extends ThemeFragment {

    private static final String OPPONENT_DATA_KEY = "opponentData";

    public static Fragment newInstance(JSONObject opponentData) {
        ThemeDuelFragment fragment = new ThemeDuelFragment();
        Bundle args = new Bundle();
        // The JSON object is kept as its string form because a Bundle cannot hold a JSONObject
        // directly.
        args.putString(OPPONENT_DATA_KEY, String.valueOf(opponentData));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Fragment quizFragment(QuestionCategory category) {
        try {
            return QuizDuelCreationFragment.newInstance(category, new JSONObject(getArguments().getString(OPPONENT_DATA_KEY)));
        } catch (JSONException e) {
            // Text that does not parse back into a JSON object ends in an unchecked
            // IllegalStateException instead of a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
