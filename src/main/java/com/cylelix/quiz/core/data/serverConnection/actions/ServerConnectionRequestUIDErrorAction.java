/*
 * Error callback variant that also receives a caller-chosen request ID, which
 * DuelServerConnection's adapters pass back unchanged.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;

public abstract class ServerConnectionRequestUIDErrorAction {

    public abstract void execute(String requestID, ServerConnectionRequest request, Response response, String responseString, Exception exception);

}
