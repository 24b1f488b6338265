/*
 * Fetches the current learner's position in the friends ranking for the current training and
 * stores it locally. The request path is built from the learner uid and the training uid. The
 * success action writes the position into the learner, saves both the user and the learner records
 * and posts a rank-updated event. It then hands control to the caller's optional callbacks, each
 * of which gets the caller's requestID back unchanged as its first argument.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDSuccessAction;
import com.cylelix.quiz.core.events.UserProfileEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class RankingServerConnection {

    /**
     * Variant with no request ID and no callbacks, so a successful reply only updates storage and
     * posts the event.
     */
    public static void refreshUserRank() {
        refreshUserRank(null, null, null, null);
    }

    /**
     * requestID is not read here; it is only passed back as the first argument of whichever
     * callback runs. Any of the three callbacks may be null and is then skipped.
     */
    public static void refreshUserRank(final String requestID, final ServerConnectionRequestUIDSuccessAction successBlock,
                                       final ServerConnectionRequestUIDErrorAction errorBlock, final ServerConnectionRequestUIDFinallyAction finallyBlock) {
        // Captured once, so the success action updates the same User instance whose learner uid
        // went into the URL.
        final User currentUser = User.currentUser();

        // Example: learner uid "L1" and training uid "T1" give the path
        // "device/L1/friendsranking/T1", which is handed to serverURL.
        ServerConnectionRequest serverRequest = ServerConnectionRequest.actionForURL(QuizCoreApplication.serverURL("device/"
                + currentUser.getLearner().getUid()
                + "/friendsranking/" + Training.currentTraining().getUid()));

        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // A reply without a "response" object skips the local update and the event, but
                // successBlock is still called below.
                JSONObject responseData = jsonData.optJSONObject("response");
                if (responseData != null) {
                    // If "position" is missing or not an int, the stack trace is printed and the
                    // old ranking stays, yet both records are still saved and the event is still
                    // posted.
                    try {
                        currentUser.getLearner().setRanking(responseData.getInt("position"));
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // The ranking is stored on the learner object, so the learner record is saved
                    // as well as the user record.
                    User.helper().saveObject(currentUser);
                    Learner.helper().saveObject(currentUser.getLearner());

                    // Posted after both saves, so subscribers that read the stored records see the
                    // new rank.
                    EventBus.getDefault().post(UserProfileEvent.userRankUpdatedEvent());
                }

                if (successBlock != null) {
                    successBlock.execute(requestID, request, jsonData, response);
                }
            }
        });

        // Adapts the request-level error signature to the UID variant by prepending requestID.
        serverRequest.setErrorAction(new ServerConnectionRequestErrorAction() {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {
                if (errorBlock != null) {
                    errorBlock.execute(requestID, request, response, responseString, exception);
                }
            }
        });

        serverRequest.setFinallyAction(new ServerConnectionRequestFinallyAction() {
            @Override
            public void execute(ServerConnectionRequest request) {
                if (finallyBlock != null) {
                    finallyBlock.execute(requestID, request);
                }
            }
        });

        // Nothing is sent until the request is handed to the shared connection.
        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }

}
