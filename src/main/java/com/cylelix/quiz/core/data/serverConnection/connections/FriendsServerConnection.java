/*
 * Sends add-friend and remove-friend requests, each built with putActionForURL under the current
 * user's UID and carrying a small JSON body, then queues them on the shared ServerConnection. On
 * success each method first runs the caller's success callback, if any, then calls
 * UserProfileServerConnection.refreshUserInformation. addFriend passes false and removeFriend
 * passes true, and that method decides what the flag means. Error and finally callbacks are
 * attached unchanged.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;

import org.json.JSONObject;

public class FriendsServerConnection {
    /**
     * Used only by removeFriend. addFriend sends its value under the literal key "nickname"
     * instead.
     */
    private static final String FRIEND_ID_KEY = "friendId";

    public static void addFriend(
            String userLogin,
            final ServerConnectionRequestSuccessAction successAction,
            final ServerConnectionRequestErrorAction errorAction,
            final ServerConnectionRequestFinallyAction finallyAction
    ) {
        User currentUser = User.currentUser();
        // Stays null if building the JSON throws. The request is then still created and queued
        // with a null body.
        String bodyString = null;
        try {
            JSONObject bodyObject = new JSONObject();
            // The friend to add is identified by the login passed in, sent under "nickname". For
            // example, "user1" gives {"nickname":"user1"}.
            bodyObject.put("nickname", userLogin);
            bodyString = bodyObject.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        ServerConnectionRequest serverRequest = ServerConnectionRequest.putActionForURL(QuizCoreApplication.serverURL("device/user/" + currentUser.getUid() + "/friend"), bodyString);
        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // The caller's callback runs before the user information refresh is started, so
                // the caller does not see the refreshed data yet.
                if (successAction != null)
                    successAction.execute(request, jsonData, response);

                UserProfileServerConnection.refreshUserInformation(false);
            }
        });
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }

    public static void removeFriend(
            String friendUid,
            final ServerConnectionRequestSuccessAction successAction,
            final ServerConnectionRequestErrorAction errorAction,
            final ServerConnectionRequestFinallyAction finallyAction
    ) {
        // Left null if JSON building fails, and the request still goes out with that null body.
        String bodyString = null;
        try {
            JSONObject bodyObject = new JSONObject();
            // Removal identifies the friend by UID rather than login. For example, "F7" gives
            // {"friendId":"F7"}.
            bodyObject.put(FRIEND_ID_KEY, friendUid);
            bodyString = bodyObject.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        ServerConnectionRequest serverRequest = ServerConnectionRequest.putActionForURL(QuizCoreApplication.serverURL("device/user/" + User.currentUser().getUid() + "/unfriend"), bodyString);
        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                if (successAction != null)
                    successAction.execute(request, jsonData, response);

                // Passes true here, where addFriend passes false.
                UserProfileServerConnection.refreshUserInformation(true);
            }
        });
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }
}
