/*
 * Keeps the local user profile in step with the server. Setting a nickname PUTs it to the user's
 * update path, or, when the user has no uid yet, POSTs it to "device/user". In that case the
 * returned guid becomes both the user uid and the learner uid, and a session upload follows.
 * Refreshing the profile reads the nickname, friends, avatar digest and the current training's
 * statistics and configurations, saves user and learner, and posts profile events, optionally
 * including one that names newly seen friends. Every request goes onto the shared
 * ServerConnection, with the caller's error and finally callbacks passed through unchanged.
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
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.utils.ArchivableList;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileServerConnection {

    /**
     * Keys read from the profile reply; "response", "nickname" and "avatar" are used inline.
     */
    private static final String TRAININGS_DATA_KEY = "trainings";
    private static final String USER_KEY = "learner";
    private static final String ID_KEY = "id";
    private static final String CONFIGURATIONS_KEY = "configurations";

    /**
     * A null uid means the user is not registered yet, so the nickname is sent along with the
     * registration request instead. The local login changes only after the server accepts.
     */
    public static void updateUserName(final String userName,
                                      final ServerConnectionRequestSuccessAction successBlock,
                                      final ServerConnectionRequestErrorAction errorBlock,
                                      final ServerConnectionRequestFinallyAction finallyBlock) {

        final User currentUser = User.currentUser();

        if (currentUser.getUid() == null) {
            createUser(userName, successBlock, errorBlock, finallyBlock);
        } else {
            // Stays null if building the JSON fails; the PUT is still queued.
            String body = null;

            try {
                JSONObject data = new JSONObject();
                data.put("nickname", userName);
                body = data.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ServerConnectionRequest serverRequest = ServerConnectionRequest.putActionForURL(QuizCoreApplication.serverURL(currentUser.serverUpdatePath()), body);

            serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
                @Override
                public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                    // loginComplete is set only on this path; createUser does not set it.
                    currentUser.setLogin(userName);
                    currentUser.setLoginComplete(true);
                    User.helper().saveObject(currentUser);

                    if (successBlock != null) {
                        successBlock.execute(request, jsonData, response);
                    }
                }
            });

            serverRequest.setErrorAction(errorBlock);
            serverRequest.setFinallyAction(finallyBlock);


            ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);

        }
    }

    /**
     * POSTs the nickname and application ID to "device/user" and expects {"response": {"guid":
     * ...}}. The same guid becomes both the user uid and the learner uid; optString yields "" when
     * guid is absent.
     */
    private static void createUser(final String userName,
                                   final ServerConnectionRequestSuccessAction successBlock,
                                   final ServerConnectionRequestErrorAction errorBlock,
                                   final ServerConnectionRequestFinallyAction finallyBlock) {

        String body = null;

        try {
            JSONObject data = new JSONObject();
            data.put("nickname", userName);
            data.put("appId", QuizCoreApplication.applicationID());
            body = data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ServerConnectionRequest serverRequest = ServerConnectionRequest.postActionForURL(QuizCoreApplication.serverURL("device/user"), body);
        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // Looks the user up again when the reply arrives rather than capturing one
                // earlier.
                User currentUser = User.currentUser();

                JSONObject responseData = jsonData.optJSONObject("response");

                currentUser.setUid(responseData.optString("guid"));
                currentUser.getLearner().setUid(responseData.optString("guid"));
                currentUser.setLogin(userName);

                User.helper().saveObject(currentUser);
                Learner.helper().saveObject(currentUser.getLearner());

                if (successBlock != null) {
                    successBlock.execute(request, jsonData, response);
                }

                // Queued after the new uid is saved and after the caller's successBlock has run.
                SessionDataServerConnection.uploadSessionData();
            }
        });

        serverRequest.setErrorAction(errorBlock);
        serverRequest.setFinallyAction(finallyBlock);

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);

    }


    /**
     * notifyNewFriends only decides whether the added-friends event is posted; everything else is
     * saved either way.
     */
    public static void refreshUserInformation(final ServerConnectionRequestSuccessAction successBlock,
                                              final ServerConnectionRequestErrorAction errorBlock,
                                              final ServerConnectionRequestFinallyAction finallyBlock,
                                              final boolean notifyNewFriends) {

        final User currentUser = User.currentUser();

        // Example: learner uid "L1" and training "T1" give the path "device/learner/L1/profile"
        // with "trainingId=T1" passed to serverURL as a separate argument.
        ServerConnectionRequest serverRequest = ServerConnectionRequest.actionForURL(QuizCoreApplication.serverURL("device/learner/" + currentUser.getLearner().getUid() + "/profile",
                "trainingId=" + Training.currentTraining().getUid()));

        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // A fresh lookup; the outer currentUser is only used to build the URL.
                User currentUser = User.currentUser();

                JSONObject responseData = jsonData.optJSONObject("response");

                // Without a "learner" object, nickname, friends and avatar stay untouched, but the
                // training data below is still processed.
                JSONObject userData = responseData.optJSONObject(USER_KEY);

                if (userData != null) {
                    currentUser.setLogin(userData.optString("nickname"));

                    // Previous friend uids, used to spot newcomers; a null list makes every other
                    // uid count as new.
                    List<String> currentFriends = (List<String>) currentUser.getUserFriends();
                    JSONArray friendsData = userData.optJSONArray("friends");

                    // Replaces the whole list, so uids missing from the reply are dropped.
                    ArchivableList<String> updatedFriends = new ArchivableList<>();
                    List<String> addedFriends = new ArrayList<>();
                    if (friendsData != null) {
                        // A malformed entry ends the loop silently; entries read before it are
                        // kept in both lists.
                        try {
                            for (int i = 0; i < friendsData.length(); i++) {
                                JSONObject friendData = friendsData.getJSONObject(i);
                                String uid = friendData.optString(ID_KEY);
                                updatedFriends.add(uid);

                                // Added means the uid was not in the old list and is not the
                                // user's own uid. Example: old [A], reply [A, B, self] gives
                                // updatedFriends [A, B, self] and adds only B's nickname.
                                if (((currentFriends == null) || !currentFriends.contains(uid))
                                        && !currentUser.getUid().equals(uid)) {
                                    String login = friendData.optString("nickname");
                                    if (login != null) {
                                        addedFriends.add(login);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // optString gives "" when "avatar" is absent, and that replaces the stored
                    // digest.
                    currentUser.setAvatarDigest(userData.optString("avatar"));
                    currentUser.setUserFriends(updatedFriends);

                    if (notifyNewFriends && addedFriends.size() > 0) {
                        EventBus.getDefault().post(UserProfileEvent.userAddedAsFriendEvent(addedFriends));
                    }
                }

                // Only the entry keyed by the current training's uid is applied; other trainings
                // in the reply are ignored.
                JSONObject trainings = responseData.optJSONObject(TRAININGS_DATA_KEY);
                if (trainings != null) {
                    JSONObject trainingData = trainings.optJSONObject(Training.currentTraining().getUid());
                    if (trainingData != null) {
                        currentUser.getLearner().refreshStatistics(trainingData);
                        Training.currentTraining().refreshConfigurations(trainingData.optJSONArray(CONFIGURATIONS_KEY));
                    }
                }

                // Saves and all four events happen on every success, even when neither block was
                // present in the reply.
                Learner.helper().saveObject(currentUser.getLearner());
                User.helper().saveObject(currentUser);

                EventBus.getDefault().post(UserProfileEvent.userAvatarUpdatedEvent());
                EventBus.getDefault().post(UserProfileEvent.userPseudoUpdatedEvent());
                EventBus.getDefault().post(UserProfileEvent.userRankUpdatedEvent());
                EventBus.getDefault().post(UserProfileEvent.userScoreUpdatedEvent());


                if (successBlock != null) {
                    successBlock.execute(request, jsonData, response);
                }
            }
        });

        serverRequest.setErrorAction(errorBlock);
        serverRequest.setFinallyAction(finallyBlock);

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }

    /**
     * Variant with no error or finally callback, whose success action saves the current user once
     * more.
     */
    public static void refreshUserInformation(boolean notifyFriendAdded) {
        refreshUserInformation(new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                User.helper().saveObject(User.currentUser());
            }
        }, null, null, notifyFriendAdded);
    }
}
