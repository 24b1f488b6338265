/*
 * Scales a chosen avatar bitmap so its shorter side is 120 pixels, then encodes it as JPEG at
 * quality 80 and Base64. It PUTs the result as {"data": ...} to the user's avatar update path. On
 * success it flushes the cache entry for the previous avatar URL, stores the new digest from the
 * reply, posts an avatar-updated event and calls the caller's callback. A helper turns any
 * Drawable into a Bitmap so it can be passed in.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.events.UserProfileEvent;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAvatarServerConnection {

    /**
     * Any failure while scaling or encoding, a null bitmap included, is reported through
     * errorBlock with a null request and response, followed by finallyBlock; no request is queued
     * in that case.
     */
    public static void updateUserAvatar(Bitmap avatar, final Activity activity, final ServerConnectionRequestSuccessAction successBlock,
                                        final ServerConnectionRequestErrorAction errorBlock, final ServerConnectionRequestFinallyAction finallyBlock) {
        try {
            // The larger of the two factors makes the shorter side 120: a 600x400 bitmap gives
            // max(0.2, 0.3) = 0.3 and becomes 180x120, and smaller images are scaled up the same
            // way.
            float ratio = Math.max(120.0F / avatar.getWidth(), 120.0F / avatar.getHeight());

            Bitmap resizedAvatar = Bitmap.createScaledBitmap(avatar, (int) Math.ceil(avatar.getWidth() * ratio), (int) Math.ceil(avatar.getHeight() * ratio), true);

            // createScaledBitmap can return the input itself when the size does not change, so the
            // identity check keeps the bitmap about to be encoded from being recycled. After this
            // point the caller's bitmap may be recycled and must not be used.
            if (avatar != resizedAvatar) {
                avatar.recycle();
            }

            try {

                ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
                // JPEG bytes pass through the Base64 encoder before reaching the buffer, so
                // bytesStream holds Base64 text; DEFAULT also inserts line breaks into that text.
                Base64OutputStream base64Stream = new Base64OutputStream(bytesStream, Base64.DEFAULT);

                resizedAvatar.compress(Bitmap.CompressFormat.JPEG, 80, base64Stream);

                // closing the Base64 stream writes its remaining encoded bytes
                if (base64Stream != null) {
                    base64Stream.close();
                }

                String avatarBase64 = bytesStream.toString("UTF-8");

                if (bytesStream != null) {
                    bytesStream.close();
                }

                // The scaled bitmap is handed on so the success action can recycle it once the
                // upload is accepted.
                uploadAvatar(avatarBase64, resizedAvatar, successBlock, errorBlock, finallyBlock);
            } catch (Exception e) {
                if (errorBlock != null) {
                    errorBlock.execute(null, null, null, e);
                }

                if (finallyBlock != null) {
                    finallyBlock.execute(null);
                }
            }
        } catch (Exception e) {
            if (errorBlock != null) {
                errorBlock.execute(null, null, null, e);
            }

            if (finallyBlock != null) {
                finallyBlock.execute(null);
            }
        }
    }


    /**
     * Wraps the Base64 text in a JSON body and queues a PUT. The avatar bitmap is recycled only in
     * the success action.
     */
    private static void uploadAvatar(String avatarBase64, final Bitmap avatar, final ServerConnectionRequestSuccessAction successBlock,
                                     final ServerConnectionRequestErrorAction errorBlock, final ServerConnectionRequestFinallyAction finallyBlock) {
        final User currentUser = User.currentUser();
        // If building the JSON fails, the body stays null and the request is still queued.
        String body = null;

        try {
            JSONObject data = new JSONObject();
            data.put("data", avatarBase64);
            body = data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The target path comes from the current user's avatarUpdatePath, captured before the
        // request is queued.
        ServerConnectionRequest serverRequest = ServerConnectionRequest.putActionForURL(QuizCoreApplication.serverURL(currentUser.avatarUpdatePath()), body);

        serverRequest.setSuccessAction(new ServerConnectionRequestSuccessAction() {

            @Override
            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // The URL is built from the digest still stored, that is the previous avatar's,
                // before the digest is replaced below.
                ImageLoader.sharedInstance().flushCache(QuizCoreApplication.serverURL(currentUser.getAvatarDigest()));

                try {
                    // Expects {"response": {"avatar": "<digest>"}}. If that is missing, the stack
                    // trace is printed and the old digest is kept, but the event and successBlock
                    // still run.
                    String avatarDigest = jsonData.getJSONObject("response").getString("avatar");
                    currentUser.setAvatarDigest(avatarDigest);
                    User.helper().saveObject(currentUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                EventBus.getDefault().post(UserProfileEvent.userAvatarUpdatedEvent());

                if (successBlock != null) {
                    successBlock.execute(request, jsonData, response);
                }

                // Recycled last, after the event and the caller's callback have run.
                avatar.recycle();
            }
        });

        // The caller's error and finally callbacks are used unchanged.
        serverRequest.setErrorAction(errorBlock);
        serverRequest.setFinallyAction(finallyBlock);

        ServerConnection.sharedInstance().addServerConnectionRequest(serverRequest);
    }


    /**
     * Returns the drawable's own bitmap when it has one, without copying it, so passing the result
     * to updateUserAvatar may recycle that bitmap. Otherwise it renders the drawable into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, and createBitmap throws for such
            // dimensions.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Bounds cover the whole canvas, so the drawing fills the entire new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

}
