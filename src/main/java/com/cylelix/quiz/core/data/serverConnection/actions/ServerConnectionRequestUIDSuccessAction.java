/*
 * Success callback variant that also receives a caller-chosen request ID, which
 * DuelServerConnection's adapters pass back unchanged.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;

import org.json.JSONObject;

public abstract class ServerConnectionRequestUIDSuccessAction {

    public abstract void execute(String requestID, ServerConnectionRequest request, JSONObject jsonData, Response response);

}
