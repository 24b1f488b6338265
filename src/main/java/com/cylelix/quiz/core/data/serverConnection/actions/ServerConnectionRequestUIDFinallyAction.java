/*
 * Finally callback variant that also receives a caller-chosen request ID, which
 * DuelServerConnection's adapters pass back.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;

public abstract class ServerConnectionRequestUIDFinallyAction {

    public abstract void execute(String requestID, ServerConnectionRequest request);

}
