/*
 * Uploads all stored sessions that match the uploadable condition in one POST, then deletes them
 * locally once the server accepts them. Before the request is queued, each session is flagged as
 * uploading and the flag is saved. On success the caller's callback runs, the sessions are deleted
 * and a rank refresh is queued. On error the flag is cleared and saved again. When nothing
 * matches, no request is made and the success and finally callbacks run at once with null
 * arguments.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import android.database.Cursor;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionDataServerConnection {

    /**
     * Variant without callbacks; createUser calls it after a new account is registered.
     */
    public static void uploadSessionData() {
        uploadSessionData(null, null, null);
    }

    public static void uploadSessionData(final ServerConnectionRequestSuccessAction successBlock,
                                         final ServerConnectionRequestErrorAction errorBlock, final ServerConnectionRequestFinallyAction finallyBlock) {
        // The cursor is closed as soon as the objects are built, so only the list is used
        // afterwards.
        Cursor sessionsCursor = Session.helper().allObjectsCursorWithCondition(Session.uploadableSessionCondition());
        final List<Session> sessions = Session.helper().buildObjects(sessionsCursor);
        sessionsCursor.close();

        // Empty case: successBlock and finallyBlock run synchronously with nulls and errorBlock is
        // never called, so callers must accept a null request and null JSON.
        if (sessions.size() == 0) {
            if (successBlock != null) {
                successBlock.execute(null, null, null);
            }

            if (finallyBlock != null) {
                finallyBlock.execute(null);
            }
        } else {
            // The body is a JSON array with one element per session taken from serverUploadData;
            // for example, three sessions give a three-element array.
            JSONArray dataUpload = new JSONArray();
            for (Session session : sessions) {
                session.setUploading(true);
                dataUpload.put(session.serverUploadData());
            }

            // Saved before the request is queued, so the uploading flag is already stored while
            // the request is pending.
            Session.helper().saveObjects(sessions);

            ServerConnectionRequest serverRequest = ServerConnectionRequest.postActionForURL(QuizCoreApplication.serverURL("device/session"), dataUpload.toString());

            serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
                @Override
                public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                    // The caller's callback runs before the local delete.
                    if (successBlock != null) {
                        successBlock.execute(request, jsonData, response);
                    }
                    // Deletes exactly the list captured when the upload was built rather than
                    // running a new query, so sessions stored after that point are kept.
                    Session.helper().deleteObjects(sessions);

                    // A rank fetch is queued after every successful upload.
                    RankingServerConnection.refreshUserRank();
                }
            });

            serverRequest.setErrorAction(new ServerConnectionRequestErrorAction() {
                @Override
                public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {

                    // Clears the flag on the same in-memory objects; they are saved below, after
                    // the caller's error callback has run.
                    for (Session session: sessions) {

                        session.setUploading(false);
                    }

                    if (errorBlock != null) {
                        errorBlock.execute(request, response, responseString, exception);
                    }

                    Session.helper().saveObjects(sessions);
                }
            });

            // finallyBlock needs no adapting and is passed straight through.
            serverRequest.setFinallyAction(finallyBlock);

            ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
        }
    }

}
