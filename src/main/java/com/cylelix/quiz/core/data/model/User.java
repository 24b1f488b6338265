/*
 * Provides one local user, cached statically. On first access it loads the stored user or, if the
 * table is empty, creates and saves a placeholder learner and user; logout deletes the row and
 * clears the cache.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class User extends AbstractUser {
    private static User currentUser = null;

    public static synchronized User currentUser() {
        if (currentUser == null) {
            Cursor cursor = User.helper().allObjectsCursor();
            if (cursor.getCount() == 0) {
                Map<String, Object> learnerMap = new HashMap<>();
                // The placeholder learner starts with zeroed counters, level 1, and
                // SCORE_UNSET_VALUE for both best and worst score.
                learnerMap.put("_id", -1L);
                learnerMap.put("bestScore", Learner.SCORE_UNSET_VALUE);
                learnerMap.put("currentRightAnswersSeries", 0);
                learnerMap.put("currentScore", 0);
                learnerMap.put("level", 1);
                learnerMap.put("maxRightAnswersSeries", 0);
                learnerMap.put("quizCount", 0);
                learnerMap.put("ranking", 0);
                learnerMap.put("totalScore", 0);
                learnerMap.put("worstScore", Learner.SCORE_UNSET_VALUE);

                Learner learner = new Learner(learnerMap);
                Learner.helper().saveObject(learner);

                Map<String, Object> userMap = new HashMap<>();
                userMap.put("_id", -1L);
                userMap.put("email", "");
                // The learner is saved before this line so its id can be stored in the user's
                // Learner_learner_ID column.
                userMap.put("Learner_learner_ID", learner.getId());
                currentUser = new User(userMap);
                User.helper().saveObject(currentUser);


            } else {
                currentUser = User.helper().buildObject(cursor);
            }
            cursor.close();
        }
        return currentUser;
    }

    /**
     * After logout, the next currentUser call creates a new placeholder if no user row remains.
     */
    public static synchronized void logout() {
        if (currentUser != null) {
            User.helper().deleteObject(currentUser);
            currentUser = null;
        }
    }

    public User(Cursor cursor) {
        super(cursor);
    }

    public User(Map<String, Object> map) {
        super(map);
    }

    public User(ContentValues values) {
        super(values);
    }

    /**
     * Server paths are built from the uid; e.g. uid u1 gives "device/user/u1", and the avatar path
     * appends "/avatar".
     */
    public String serverUpdatePath() {
        return "device/user/" + this.getUid();
    }

    public String avatarUpdatePath() {
        return "device/user/" + this.getUid() + "/avatar";
    }

    public String avatarImageDownloadPath() {
        // The avatar digest itself is used as the download path.
        return this.getAvatarDigest();
    }
}
