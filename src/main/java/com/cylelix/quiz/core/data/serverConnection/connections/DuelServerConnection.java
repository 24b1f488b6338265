/*
 * Builds duel-related server requests and queues each one on the shared ServerConnection instance.
 * Learner-scoped paths are built from the current user's learner UID and, in most methods, the
 * current training's UID, so both must be available before those methods are called. Three methods
 * (refreshDuels, friendsList, duelStats) take the request-ID callback variants. Each wraps them in
 * plain callbacks that close over the requestID and skip null callbacks, so a handler shared by
 * several calls can tell which call a result belongs to. The other three methods give their
 * callbacks to the request unchanged.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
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

import org.json.JSONObject;

public class DuelServerConnection {

    /**
     * Requests the current learner's duels in the current training. For example, learner UID "L1"
     * and training UID "T9" give the path "device/learner/L1/duels/T9", which is passed through
     * QuizCoreApplication.serverURL before actionForURL builds the request.
     */
    public static void refreshDuels(
            final String requestID,
            final ServerConnectionRequestUIDSuccessAction successAction,
            final ServerConnectionRequestUIDErrorAction errorAction,
            final ServerConnectionRequestUIDFinallyAction finallyAction) {

        ServerConnectionRequest request = ServerConnectionRequest.actionForURL(
                QuizCoreApplication.serverURL(
                        "device/learner/" +
                                User.currentUser().getLearner().getUid() +
                                "/duels/" +
                                Training.currentTraining().getUid()));
        // The request only accepts the plain success callback, so this adapter adds requestID back
        // in. With a null successAction, the result is dropped instead of causing a
        // NullPointerException.
        request.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                if (successAction != null) successAction.execute(requestID, request, jsonData, response);
            }
        });
        // Same adapter pattern for errors. The response, the raw text and the exception are
        // forwarded untouched, together with requestID.
        request.setErrorAction(new ServerConnectionRequestErrorAction() {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {
                if (errorAction != null) errorAction.execute(requestID, request, response, responseString, exception);
            }
        });
        // Adapter for the finally callback. It forwards only the request and requestID, and does
        // nothing when finallyAction is null.
        request.setFinallyAction(new ServerConnectionRequestFinallyAction() {
            @Override
            public void execute(ServerConnectionRequest request) {
                if (finallyAction != null) finallyAction.execute(requestID, request);
            }
        });
        // Queued last, so all three callbacks are already attached when the shared connection can
        // pick the request up.
        ServerConnection.sharedInstance().addServerConnectionRequest(request);
    }

    /**
     * Same shape as refreshDuels but with the "/friends/" path segment. For example, "L1" and "T9"
     * give "device/learner/L1/friends/T9". The null-skipping, requestID-forwarding adapters work
     * the same way.
     */
    public static void friendsList(
            final String requestID,
            final ServerConnectionRequestUIDSuccessAction successAction,
            final ServerConnectionRequestUIDErrorAction errorAction,
            final ServerConnectionRequestUIDFinallyAction finallyAction) {

        ServerConnectionRequest request = ServerConnectionRequest.actionForURL(
                QuizCoreApplication.serverURL(
                        "device/learner/" +
                                User.currentUser().getLearner().getUid() +
                                "/friends/" +
                                Training.currentTraining().getUid()));
        request.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                if (successAction != null) successAction.execute(requestID, request, jsonData, response);
            }
        });
        request.setErrorAction(new ServerConnectionRequestErrorAction() {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {
                if (errorAction != null) errorAction.execute(requestID, request, response, responseString, exception);
            }
        });
        request.setFinallyAction(new ServerConnectionRequestFinallyAction() {
            @Override
            public void execute(ServerConnectionRequest request) {
                if (finallyAction != null) finallyAction.execute(requestID, request);
            }
        });
        ServerConnection.sharedInstance().addServerConnectionRequest(request);
    }

    /**
     * Posts with a null body to "device/duel/<duelId>/start". For example, duelId "42" gives
     * "device/duel/42/start". This method needs no current user or training, and the callbacks go
     * to the request exactly as given, with no null check here.
     */
    public static void startDuel(
            String duelId,
            ServerConnectionRequestSuccessAction successAction,
            ServerConnectionRequestErrorAction errorAction,
            ServerConnectionRequestFinallyAction finallyAction) {

        ServerConnectionRequest request = ServerConnectionRequest.postActionForURL(
                QuizCoreApplication.serverURL("device/duel/" +
                                duelId +
                                "/start"),
                null);
        request.setSuccessAction(successAction);
        request.setErrorAction(errorAction);
        request.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerConnectionRequest(request);
    }

    /**
     * Requests a random opponent for the current learner in the current training, at
     * "device/learner/<learnerUid>/randomopponent/<trainingUid>". There is no request ID, so the
     * callbacks are attached directly.
     */
    public static void findRandomOpponent(
            final ServerConnectionRequestSuccessAction successAction,
            final ServerConnectionRequestErrorAction errorAction,
            final ServerConnectionRequestFinallyAction finallyAction) {

        ServerConnectionRequest request = ServerConnectionRequest.actionForURL(
                QuizCoreApplication.serverURL(
                        "device/learner/" +
                                User.currentUser().getLearner().getUid() +
                                "/randomopponent/" +
                                Training.currentTraining().getUid()));
        request.setSuccessAction(successAction);
        request.setErrorAction(errorAction);
        request.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerConnectionRequest(request);
    }

    /**
     * Posts with a null body to a path that names both the current learner and the target learner.
     * For example, learner "L1" poking "L2" gives "device/learner/L1/poke/L2". No training UID is
     * involved.
     */
    public static void pokeLearner(
            String learnerUid,
            ServerConnectionRequestSuccessAction successAction,
            ServerConnectionRequestErrorAction errorAction,
            ServerConnectionRequestFinallyAction finallyAction) {

        ServerConnectionRequest request = ServerConnectionRequest.postActionForURL(
                QuizCoreApplication.serverURL(
                        "device/learner/" +
                                User.currentUser().getLearner().getUid() +
                                "/poke/" +
                                learnerUid),
                null);
        request.setSuccessAction(successAction);
        request.setErrorAction(errorAction);
        request.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerConnectionRequest(request);

    }

    /**
     * Same shape as refreshDuels with the "/duelstats/" segment. For example, "L1" and "T9" give
     * "device/learner/L1/duelstats/T9", and requestID is carried through the same three adapters.
     */
    public static void duelStats(
            final String requestID,
            final ServerConnectionRequestUIDSuccessAction successAction,
            final ServerConnectionRequestUIDErrorAction errorAction,
            final ServerConnectionRequestUIDFinallyAction finallyAction) {

        ServerConnectionRequest request = ServerConnectionRequest.actionForURL(
                QuizCoreApplication.serverURL(
                        "device/learner/" +
                                User.currentUser().getLearner().getUid() +
                                "/duelstats/" +
                                Training.currentTraining().getUid()));
        request.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                if (successAction != null) successAction.execute(requestID, request, jsonData, response);
            }
        });
        request.setErrorAction(new ServerConnectionRequestErrorAction() {
            @Override
            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {
                if (errorAction != null) errorAction.execute(requestID, request, response, responseString, exception);
            }
        });
        request.setFinallyAction(new ServerConnectionRequestFinallyAction() {
            @Override
            public void execute(ServerConnectionRequest request) {
                if (finallyAction != null) finallyAction.execute(requestID, request);
            }
        });
        ServerConnection.sharedInstance().addServerConnectionRequest(request);
    }

}
