/*
 * Handles login and learner-data sync with the server. logUser chains three requests. It posts the
 * credentials and app ID to "device/auth" and stores the returned guid as both the user UID and
 * the learner UID. It then refreshes user information, then fetches the learner's training data.
 * Only after that does it start the training update, refresh the user rank and call the caller's
 * success callback. The caller's error and finally callbacks are handed to every step of the
 * chain; the same finally callback is set on both the auth request and the training-data request.
 * The other methods upload learner app data, register a push token and request a password reset.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;

import org.json.JSONObject;

public class LoginServerConnection {

    /**
     * JSON keys of the auth request body, which also carries "appId".
     */
    private static final String LOGIN_KEY = "login";
    private static final String PASSWORD_KEY = "password";

    /**
     * Public keys of the nested body that saveUserData sends, shaped as
     * {"trainingdata":{"learnerData": <learner app data>}}.
     */
    public static final String TRAINING_DATA_KEY = "trainingdata";
    public static final String LEARNER_DATA_KEY = "learnerData";

    public static void logUser(
            String userLogin,
            String userPassword,
            final ServerConnectionRequestSuccessAction successAction,
            final ServerConnectionRequestErrorAction errorAction,
            final ServerConnectionRequestFinallyAction finallyAction
    ) {

        // Remains null if JSON building throws. The auth request is then posted with a null body.
        String bodyString = null;
        try {
            JSONObject bodyObject = new JSONObject();
            bodyObject.put(LOGIN_KEY, userLogin);
            bodyObject.put(PASSWORD_KEY, userPassword);
            bodyObject.put("appId", QuizCoreApplication.applicationID());
            bodyString = bodyObject.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The callbacks may be set in any order, as long as it happens before the request is
        // queued at the end of the method.
        ServerConnectionRequest serverRequest = ServerConnectionRequest.postActionForURL(QuizCoreApplication.serverURL("device/auth"), bodyString);
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);
        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                User currentUser = User.currentUser();
                // optJSONObject gives null when "response" is missing or is not an object. In that
                // case the UIDs keep their earlier values, and the chain below still runs.
                JSONObject responseObject = jsonData.optJSONObject("response");
                if (responseObject != null) {
                    try {
                        // The same guid becomes both the user UID and the learner UID. If it is
                        // missing, getString throws before either is set, and the catch lets the
                        // chain continue.
                        currentUser.setUid(responseObject.getString("guid"));
                        currentUser.getLearner().setUid(responseObject.getString("guid"));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                // Crash reports are tagged only when configuration enables it, and only with UIDs
                // that are non-null.
                if (ApplicationConfiguration.sharedInstance().crashlyticsEnabled()) {
                    if (User.currentUser().getUid() != null) {
                        Crashlytics.setString("User ID", User.currentUser().getUid());
                    }
                    if (User.currentUser().getLearner().getUid() != null) {
                        Crashlytics.setString("Learner ID", User.currentUser().getLearner().getUid());
                    }
                }

                // Step two of the chain. Its success starts the training-data fetch, and the
                // trailing false is the same flag addFriend passes.
                UserProfileServerConnection.refreshUserInformation(new ServerConnectionRequestSuccessAction() {
                    @Override
                    public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                        refreshTrainingData(new ServerConnectionRequestSuccessAction() {
                            @Override
                            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                                // Reached only after the profile refresh and the training-data
                                // fetch have both succeeded and the learner has been saved.
                                UpdateManager.sharedInstance().startUpdateProcessForTraining(Training.currentTraining());
                                RankingServerConnection.refreshUserRank();
                                if (successAction != null)
                                    successAction.execute(request, jsonData, response);

                            }
                        }, errorAction, finallyAction);
                    }
                }, errorAction, finallyAction, false);

            }
        });

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }

    /**
     * Fetches the learner's data for the current training from the URL the learner builds. It
     * applies that data to the learner, then saves both objects before calling successAction.
     * currentUser is captured when the request is built, not when the response arrives.
     */
    private static void refreshTrainingData(final ServerConnectionRequestSuccessAction successAction,
                                            final ServerConnectionRequestErrorAction errorAction,
                                            final ServerConnectionRequestFinallyAction finallyAction) {
        final User currentUser = User.currentUser();
        String learnerTrainingRequestURL = currentUser.getLearner().trainingDataURLAction(Training.currentTraining());
        ServerConnectionRequest serverRequest = ServerConnectionRequest.actionForURL(QuizCoreApplication.serverURL(learnerTrainingRequestURL));
        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // A missing "response" object leads to configureWithServerData being called with
                // null.
                JSONObject responseObject = jsonData.optJSONObject("response");
                currentUser.getLearner().configureWithServerData(responseObject);
                // The user is marked as logged in only here, once training data has arrived, and
                // not when auth succeeds.
                currentUser.setLoginComplete(true);
                User.helper().saveObject(currentUser);
                Learner.helper().saveObject(currentUser.getLearner());

                if (successAction != null)
                    successAction.execute(request, jsonData, response);
            }
        });
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }

    /**
     * Uploads the learner's app data to the same URL that refreshTrainingData reads, with no
     * callbacks attached. No caller learns the outcome. If body building throws, the empty catch
     * leaves bodyString null, and the request is still queued.
     */
    public static void saveUserData() {
        User currentUser = User.currentUser();

        String bodyString = null;
        try {
            JSONObject learnerDataObject = new JSONObject();
            learnerDataObject.put(LEARNER_DATA_KEY, currentUser.getLearner().appData());

            JSONObject trainingDataObject = new JSONObject();
            trainingDataObject.put(TRAINING_DATA_KEY, learnerDataObject);

            bodyString = trainingDataObject.toString();
        } catch (Exception exception) {
        }

        String learnerTrainingRequestURL = currentUser.getLearner().trainingDataURLAction(Training.currentTraining());
        ServerConnectionRequest serverRequest = ServerConnectionRequest.putActionForURL(
                QuizCoreApplication.serverURL(learnerTrainingRequestURL),
                bodyString);
        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }

    public static void sendPushTokenToServer(String pushToken) {
        // Returns early when the learner has no UID yet, because the path needs it, or when the
        // token is null or empty.
        if (User.currentUser().getLearner().getUid() == null || User.currentUser().getLearner().getUid().length() == 0 || pushToken == null || pushToken.length() == 0) {
            return;
        }
        // The body is built by string concatenation. For example, token "abc" gives
        // {"adddevice":{"os":"android","token":"abc"}}.
        String bodyString = "{\"adddevice\":{\"os\":\"android\",\"token\":\"" + pushToken + "\"}}";
        ServerConnectionRequest request = ServerConnectionRequest.postActionForURL(QuizCoreApplication.serverURL("device/learner/" + User.currentUser().getLearner().getUid() + "/pushconfig"), bodyString);
        ServerConnection.sharedInstance().addServerConnectionRequest(request);
    }

    public static void askForForgottenCredentials(
            String login,
            final ServerConnectionRequestSuccessAction successAction,
            final ServerConnectionRequestErrorAction errorAction,
            final ServerConnectionRequestFinallyAction finallyAction) {
        // The login goes in the query string through the two-argument serverURL (for example
        // "login=user1"), and the POST body is null.
        ServerConnectionRequest serverRequest = ServerConnectionRequest.postActionForURL(QuizCoreApplication.serverURL("device/user/reset/password", "login=" + login), null);
        serverRequest.setSuccessAction(successAction);
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }

}
