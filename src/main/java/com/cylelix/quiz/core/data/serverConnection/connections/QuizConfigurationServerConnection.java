/*
 * Downloads quiz activity settings and stores them on matching question categories. The config URL
 * is learner-scoped when the current learner has a non-empty UID, and app-scoped otherwise. For
 * each entry in the response's activities array, the activityId is matched against the tag of a
 * stored category. A category without a QuizConfiguration gets a new one linked in both
 * directions. The entry then configures it, and both objects are saved. Entries with no matching
 * category are skipped, and the caller's success callback runs even if parsing stopped partway.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import android.database.DatabaseUtils;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizConfigurationServerConnection {

    /**
     * Keys read from the response: the activities array, and the tag inside each activity that is
     * matched to a category's tag.
     */
    private static final String ACTIVITIES_KEY = "activities";
    private static final String ACTIVITY_TAG_KEY = "activityId";

    public static void refreshQuizConfiguration() {
        // Form with no callbacks. The success wrapper handles the null successBlock, and null
        // error and finally actions are set on the request.
        refreshQuizConfiguration(null, null, null);
    }

    public static void refreshQuizConfiguration(
            final ServerConnectionRequestSuccessAction successBlock,
            final ServerConnectionRequestErrorAction errorBlock,
            final ServerConnectionRequestFinallyAction finallyBlock) {

        String learnerID = User.currentUser().getLearner().getUid();
        ServerConnectionRequest serverRequest;
        // For example, learner UID "L1" gives "device/learner/L1/config". A null or empty UID
        // falls back to "device/app/<applicationID>/config".
        if (learnerID != null && learnerID.length() > 0) {
            serverRequest = ServerConnectionRequest.actionForURL(QuizCoreApplication.serverURL("device/learner/" + learnerID + "/config"));
        } else {
            serverRequest = ServerConnectionRequest.actionForURL(QuizCoreApplication.serverURL("device/app/" + QuizCoreApplication.applicationID() + "/config"));

        }
        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                try {
                    JSONObject responseObject = jsonData.optJSONObject("response");
                    if (responseObject != null) {
                        // getJSONArray throws when "activities" is absent, which skips the whole
                        // loop through the catch. If a later entry throws, the categories saved in
                        // earlier iterations stay saved.
                        JSONArray activitiesArray = responseObject.getJSONArray(ACTIVITIES_KEY);
                        for (int i = 0; i < activitiesArray.length(); i++) {
                            JSONObject activityObject = activitiesArray.getJSONObject(i);
                            String tag = activityObject.getString(ACTIVITY_TAG_KEY);
                            if (tag != null) {
                                // sqlEscapeString quotes the tag for the where-clause. For
                                // example, O'Neil becomes 'O''Neil'.
                                QuestionCategory currentCategory = QuestionCategory.helper()
                                        .buildObject("tag == " + DatabaseUtils.sqlEscapeString(tag));
                                if (currentCategory != null) {
                                    // Creates and links a configuration on first sight of this
                                    // category, so the lines below always have one to configure.
                                    if (currentCategory.getQuizConfiguration() == null) {
                                        QuizConfiguration quizConfiguration = new QuizConfiguration();
                                        // The new configuration is saved here and saved again
                                        // after it is configured.
                                        QuizConfiguration.helper().saveObject(quizConfiguration);
                                        currentCategory.setQuizConfiguration(quizConfiguration);
                                        quizConfiguration.setQuestionCategory(currentCategory);
                                    }

                                    QuizConfiguration quizConfiguration = currentCategory.getQuizConfiguration();
                                    quizConfiguration.configureFromJSONObject(activityObject);
                                    QuizConfiguration.helper().saveObject(quizConfiguration);
                                    QuestionCategory.helper().saveObject(currentCategory);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Outside the try, so the caller is notified even when parsing threw or found
                // nothing.
                if (successBlock != null)
                    successBlock.execute(request, jsonData, response);

            }
        });
        serverRequest.setErrorAction(errorBlock);
        serverRequest.setFinallyAction(finallyBlock);
        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }
}
