/*
 * Abstract callback that receives a request with its response, the raw response text and an
 * exception; requests hold one through setErrorAction.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;

public abstract class ServerConnectionRequestErrorAction {

    public abstract void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception);

}
