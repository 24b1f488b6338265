/*
 * Mirrors the training manifest into the database inside a single SQLite transaction, so an
 * exception anywhere before the commit undoes every change. Stored categories are matched to
 * manifest entries by uid: matches are updated, unmatched entries become new categories, and
 * stored categories left unmatched are deleted. Localizables are reloaded and completion is posted
 * only after the commit; any exception, including one raised after the commit, posts stepFailure
 * instead. executeCompletion then saves the update in the Completion phase.
 */
package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cylelix.quiz.core.data.badgeCondition.AggregateBadgeCondition;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.BadgeType;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.SQLObjectHelper;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.JSONUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Applies the update's training manifest in one transaction: the training's languages, its
 * categories with their questions and answers (new categories get their badges, absent ones are
 * deleted), the aggregate badges; then reloads the localizables. Runs on the caller's thread.
 */
public class UpdateManagerDatabaseUpdateStep extends UpdateManagerStep {
    public static final String CATEGORIES_KEY = "categories";
    public static final String QUESTIONS_KEY = "questions";
    /**
     * Score bonus given to each aggregate badge this step creates.
     */
    private static final int AGGREGATE_BADGE_SCORE_BONUS = 100;

    public UpdateManagerDatabaseUpdateStep(TrainingUpdate update, Context context) {
        super(update, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void startProcess() {
        SQLiteDatabase database = SQLObjectHelper.getDatabase();
        Training training = update.getTraining();
        try {
            // The inner finally always ends the transaction; it commits only if
            // setTransactionSuccessful was reached and rolls back otherwise.
            database.beginTransaction();
            try {
                Map<String, Object> manifest = (Map<String, Object>) update.getTrainingManifest();
                training.configureWithMap(manifest);
                training.save();

                // Indexes every category the helper builds by uid, so each manifest entry can find
                // its stored row.
                Map<String, QuestionCategory> categories = new HashMap<>();
                for (QuestionCategory category : QuestionCategory.helper().buildObjects()) {
                    categories.put(category.getUid(), category);
                }
                List<Map<String, Object>> categoriesData = (List<Map<String, Object>>) manifest.get(CATEGORIES_KEY);
                for (Map<String, Object> categoryData : categoriesData) {
                    // Removing the match leaves only the categories missing from the manifest once
                    // the loop ends; String.valueOf makes a numeric id match a stored string uid,
                    // so 42 matches "42".
                    QuestionCategory category = categories.remove(String.valueOf(categoryData.get(QuestionCategory.UID_KEY)));
                    boolean newCategory = category == null;
                    if (newCategory) {
                        category = new QuestionCategory();
                        // A new category is saved once before it is configured and saved again
                        // after its questions are set.
                        category.save();
                    }
                    category.configureWithMap(categoryData);
                    category.setTraining(training);
                    // The manifest holds plain Java lists, which are converted to a JSONArray for
                    // the question update.
                    category.updateQuestionsWithData((JSONArray) JSONUtils.javaObjectToJSONObject(categoryData.get(QUESTIONS_KEY)));
                    category.save();
                    if (newCategory) {
                        // Badges are generated only for categories created in this pass; updated
                        // categories keep the badges they already have.
                        category.generateBadges();
                    }
                }
                for (QuestionCategory absentCategory : categories.values()) {
                    // Categories absent from the manifest are deleted inside the same transaction,
                    // so a rollback restores them.
                    absentCategory.delete();
                }
                addAggregateBadges(training);
                // The refresh runs after any new aggregate badges are saved, so it sees them.
                Badge.refreshAggregateBadges();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // The reload runs after the commit, so it reads the committed rows; if it throws,
            // stepFailure is posted even though the database changes stay.
            LocalizationManager.sharedInstance().reloadLocalizablesForTraining(training);
            EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Database update failed", e);
            EventBus.getDefault().post(UpdateManagerEvent.stepFailure(this));
        }
    }

    /**
     * Creates the aggregate badge of each badge type that has one, when it is missing.
     */
    private void addAggregateBadges(Training training) {
        // Existing aggregate badges are fetched once and checked for each type below.
        List<Badge> aggregateBadges = Badge.helper().buildObjects(BadgeType.BadgeTypeAggregate.condition());
        for (BadgeType type : BadgeType.values()) {
            if (type.getAggregateBadgeUID() == null) {
                continue;
            }
            // The badge uid is the training uid followed by the type's suffix; a training "t1"
            // with a suffix "-speed" gives "t1-speed".
            String uid = training.getUid() + type.getAggregateBadgeUID();
            boolean exists = false;
            for (Badge badge : aggregateBadges) {
                // The loop has no break, so it scans every aggregate badge; any single match sets
                // exists.
                exists |= uid.equals(badge.getUid());
            }
            List<Badge> aggregatedBadges = Badge.helper().buildObjects(type.condition());
            // A badge is created only when it is missing and at least one badge of the type
            // exists; those badges become the new aggregate's condition.
            if (!exists && !aggregatedBadges.isEmpty()) {
                Badge badge = new Badge();
                badge.setUid(uid);
                badge.setType(BadgeType.BadgeTypeAggregate.getValue());
                badge.setScoreBonus(AGGREGATE_BADGE_SCORE_BONUS);
                badge.setTraining(training);
                badge.setCondition(AggregateBadgeCondition.aggregateBadgeCondition(aggregatedBadges));
                badge.save();
            }
        }
    }

    @Override
    public void executeCompletion(TrainingUpdate update) {
        update.setUpdateStatus(TrainingUpdateStatus.Completion);
        update.save();
    }
}
