/*
 * Abstract callback that receives only the request; requests hold one through setFinallyAction.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;

public abstract class ServerConnectionRequestFinallyAction {

    public abstract void execute(ServerConnectionRequest request);

}
