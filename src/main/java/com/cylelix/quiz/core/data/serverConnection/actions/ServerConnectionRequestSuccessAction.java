/*
 * Abstract callback that receives the request, its parsed JSON body and the response; requests
 * hold one through setSuccessAction.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;

import org.json.JSONObject;

public abstract class ServerConnectionRequestSuccessAction {

    public abstract void execute(ServerConnectionRequest request, JSONObject jsonData, Response response);

}
