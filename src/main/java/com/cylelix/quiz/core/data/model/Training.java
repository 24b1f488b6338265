/*
 * Represents a training, caches the first stored training as the current one, and syncs each
 * question category's quiz configuration with server data.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Training extends AbstractTraining {
    /**
     * Shared cache, read and cleared only through the synchronized methods below; after
     * reloadCurrentTraining, the next currentTraining call reads it again from the database.
     */
    private static Training currentTraining = null;

    /* Default constructor */
    public Training() {
    }

    public static synchronized Training currentTraining() {
        if (currentTraining == null) {
            currentTraining = Training.helper().buildObjects().get(0);
        }
        return currentTraining;
    }

    public static synchronized void reloadCurrentTraining() {
        currentTraining = null;
    }

    /**
     * Null data deletes every category's configuration. Otherwise entries are indexed by category
     * uid: matching categories get their configuration created or updated, and categories with no
     * entry lose theirs.
     */
    public void refreshConfigurations(JSONArray configurationsData) {
        if (configurationsData == null) {
            List<QuestionCategory> questionCategories = QuestionCategory.helper().buildObjects();
            for (QuestionCategory questionCategory : questionCategories) {
                if (questionCategory.getQuizConfiguration() != null) {
                    questionCategory.getQuizConfiguration().delete();
                }
            }
        } else {
            Map<String, JSONObject> categoriesDataMap = new HashMap<>();
            for (int i = 0; i < configurationsData.length(); i++) {
                JSONObject configurationData = configurationsData.optJSONObject(i);
                // If two entries name the same category, the later one wins.
                categoriesDataMap.put(configurationData.optString(QuizConfiguration.QUESTION_CATEGORY_RELATIONSHIP_KEY), configurationData);
            }

            List<QuestionCategory> questionCategories = QuestionCategory.helper().buildObjects();
            for (QuestionCategory questionCategory : questionCategories) {
                JSONObject configurationData = categoriesDataMap.get(questionCategory.getUid());
                if (configurationData != null) {
                    QuizConfiguration configuration = questionCategory.getQuizConfiguration();
                    if (configuration == null) {
                        configuration = new QuizConfiguration();
                        // The new configuration is saved before it is linked, then the category is
                        // saved to keep the link.
                        configuration.save();
                        questionCategory.setQuizConfiguration(configuration);
                        questionCategory.save();
                    }
                    configuration.configureFromJSONObject(configurationData);
                    configuration.setQuestionCategory(questionCategory);
                    configuration.save();
                } else if (questionCategory.getQuizConfiguration() != null) {
                    questionCategory.getQuizConfiguration().delete();
                }
            }
        }
    }

    public Training(Cursor cursor) {
        super(cursor);
    }

    public Training(Map<String, Object> map) {
        super(map);
    }

}
