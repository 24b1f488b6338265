/*
 * Wraps an OkHttp request builder together with success, error and finally callbacks. The factory
 * methods build a GET, PUT or POST request with a JSON body and stamp it with shared headers:
 * device, app, learner and language information. When an API key is configured, they also add a
 * timestamp and a SHA-256 signature computed from the secret key, the timestamp, the app id and
 * the MD5 of the body. ServerConnection builds the Request through request() and then calls
 * executeSuccessAction or executeErrorAction on the main thread. Each of these clears the
 * callbacks after running them.
 */
package com.cylelix.quiz.core.data.serverConnection;

import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.PlatformDescription;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.JSONUtils;
import com.cylelix.quiz.core.utils.Utils;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ServerConnectionRequest {

    private Request.Builder requestBuilder;
    private ServerConnectionRequestFinallyAction finallyAction;
    private ServerConnectionRequestErrorAction errorAction;
    private ServerConnectionRequestSuccessAction successAction;
    private URL url;

    public final static String PLATFORM = "X-TOM-PLATFORM";
    public final static String DEVICE = "X-TOM-DEVICE";
    public final static String OS_VERSION = "X-TOM-OS-VERSION";
    public final static String APPLICATION_ID = "X-TOM-APP";
    public final static String APPLICATION_PLATFORM_VERSION = "X-TOM-APPLICATION-PLATFORM-VERSION";
    public final static String APPLICATION_VERSION = "X-TOM-APPLICATION-VERSION";
    public final static String BUILD_VERSION = "X-TOM-APPLICATION-BUILD-VERSION";
    public final static String LEARNER_ID = "X-TOM-LEARNER-ID";
    public final static String DEVICE_LANGUAGE = "X-TOM-DEVICE-LANGUAGE";
    public final static String APPLICATION_LANGUAGE = "X-TOM-APPLICATION-LANGUAGE";
    public final static String API_KEY = "X-TOM-API-KEY";
    public final static String API_KEY_HASH = "X-TOM-API-HASH";
    public final static String HASH_METHOD = "X-TOM-HASH-METHOD";
    public final static String RTS = "X-TOM-RTS";

    public final static MediaType JSON= MediaType.parse("application/json; charset=utf-8");

    /**
     * With no method set, the OkHttp builder sends a GET; the signature is then computed over an
     * empty body.
     */
    public static ServerConnectionRequest actionForURL(URL url){
        ServerConnectionRequest request = new ServerConnectionRequest(url);
        configureRequestHeaders(request.getRequestBuilder());
        return request;
    }

    public static ServerConnectionRequest putActionForURL(URL url, String postJSONData){
        ServerConnectionRequest request = new ServerConnectionRequest(url);
        // A null body is sent as an empty string, and that same string is what
        // configureRequestHeaders signs, so the body and the signature match.
        if (postJSONData == null)
            postJSONData = "";
        Request.Builder builder = request.getRequestBuilder();
        builder.put(RequestBody.create(JSON, postJSONData));
        configureRequestHeaders(builder, postJSONData);
        return request;
    }

    public static ServerConnectionRequest postActionForURL(URL url, String postJSONData){
        ServerConnectionRequest request = new ServerConnectionRequest(url);
        if (postJSONData == null)
            postJSONData = "";
        Request.Builder builder = request.getRequestBuilder();
        builder.post(RequestBody.create(JSON, postJSONData));
        configureRequestHeaders(builder, postJSONData);
        return request;
    }

    public static Request.Builder configureRequestHeaders(Request.Builder requestBuilder){
        return configureRequestHeaders(requestBuilder, null);
    }

    public static Request.Builder configureRequestHeaders(Request.Builder requestBuilder, String dataString){
        // header() replaces any earlier value of the same name, so configuring a builder twice
        // does not duplicate headers.
        requestBuilder.header(PLATFORM, Build.PRODUCT);
        requestBuilder.header(DEVICE, Build.MODEL);
        requestBuilder.header(OS_VERSION, Build.VERSION.RELEASE);
        requestBuilder.header(APPLICATION_ID, ApplicationConfiguration.sharedInstance().serverApplicationID());

        requestBuilder.header(APPLICATION_PLATFORM_VERSION, String.valueOf(PlatformDescription.TOM_PLATFORM_VERSION));
        requestBuilder.header(APPLICATION_VERSION, "1.1");
        requestBuilder.header(BUILD_VERSION, "99");

        Learner learner = User.currentUser().getLearner();
        // The learner header is sent only for a learner with a non-empty uid.
        if (learner != null && !TextUtils.isEmpty(learner.getUid())){
            requestBuilder.header(LEARNER_ID, learner.getUid());
        }
        requestBuilder.header(DEVICE_LANGUAGE, Locale.getDefault().toString());
        // If the localized language lookup throws, this header is left out and the request still
        // proceeds.
        try {
            requestBuilder.header(APPLICATION_LANGUAGE, LocalizationManager.sharedInstance().localizedString("globals.lang"));
        }catch (Exception ignored){
        }
        requestBuilder.header("Accept-Encoding", "gzip");

        // Signing headers are added only when an API key is configured.
        if (!TextUtils.isEmpty(ApplicationConfiguration.sharedInstance().apiKey())){
            if (dataString == null)
                dataString = "";
            // Whole seconds since the epoch, truncated, e.g. 5999 ms becomes "5".
            String timestamp = "" + (long)(new Date().getTime()/1000.0);
            requestBuilder.header(RTS, timestamp);
            String md5 = Utils.md5(dataString);
            // The server has to rebuild this exact concatenation, secret + timestamp + app id +
            // body MD5, to check the hash.
            String sha256 = Utils.sha256(ApplicationConfiguration.sharedInstance().secretKey() + timestamp + ApplicationConfiguration.sharedInstance().serverApplicationID() + md5);
            requestBuilder.header(API_KEY_HASH, sha256);
            requestBuilder.header(API_KEY, ApplicationConfiguration.sharedInstance().apiKey());
        }
        return requestBuilder;
    }

    /**
     * Package-private; outside code goes through the factory methods so that headers get set.
     */
    ServerConnectionRequest(URL url){
        this.url = url;
        this.requestBuilder = new Request.Builder().url(url);
    }

    public void executeErrorAction(Response response, String responseString, Exception exception){
        // The success action is dropped first, then error runs and then finally runs, each cleared
        // afterwards, so a repeated call runs nothing more. The finally action runs even when no
        // error action is set.
        this.successAction = null;
        if (errorAction != null) {
            errorAction.execute(this, response, responseString, exception);
        }
        errorAction = null;
        if (finallyAction != null) {
            finallyAction.execute(this);
        }
        finallyAction = null;
    }

    /**
     * This mirrors executeErrorAction: the error action is dropped, then success runs and then
     * finally runs, each at most once.
     */
    public void executeSuccessAction(Response response, JSONObject jsonObject){
        this.errorAction = null;
        if (successAction != null) {
            successAction.execute(this, jsonObject, response);
        }
        successAction = null;
        if (finallyAction != null) {
            finallyAction.execute(this);
        }
        finallyAction = null;
    }

    /**
     * Builds a new Request from the builder's current state on each call.
     */
    Request request(){
        return this.requestBuilder.build();
    }

    Request.Builder getRequestBuilder() {
        return requestBuilder;
    }

    /**
     * Getter
     */
    public ServerConnectionRequestFinallyAction getFinallyAction() {
        return finallyAction;
    }

    /**
     * Setter
     */
    public void setFinallyAction(ServerConnectionRequestFinallyAction finallyAction) {
        this.finallyAction = finallyAction;
    }

    /**
     * Getter
     */
    public ServerConnectionRequestErrorAction getErrorAction() {
        return errorAction;
    }

    /**
     * Setter
     */
    public void setErrorAction(ServerConnectionRequestErrorAction errorAction) {
        this.errorAction = errorAction;
    }

    /**
     * Getter
     */
    public ServerConnectionRequestSuccessAction getSuccessAction() {
        return successAction;
    }

    /**
     * Setter
     */
    public void setSuccessAction(ServerConnectionRequestSuccessAction successAction) {
        this.successAction = successAction;
    }

    /**
     * DEBUG
     */
    @Override
    public String toString() {
        String desc = "";
        desc += this.getClass().getSimpleName() + "\n";
        desc += "\t" + requestBuilder.toString();
        return desc;
    }

    /**
     * Getter
     */
    public URL getUrl() {
        return url;
    }

    public static Map<String, Object> serverResponse(JSONObject jsonObject){
        // Converts the whole object to a map and returns its "response" entry, or null when that
        // key is absent.
        return (Map<String, Object>) JSONUtils.jsonObjectToMap(jsonObject).get(ServerConnection.SERVER_RESPONSE_KEY);
    }
}
