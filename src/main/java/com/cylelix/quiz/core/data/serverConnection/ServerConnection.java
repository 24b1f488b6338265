/*
 * A process-wide singleton that runs HTTP requests on background threads and delivers each outcome
 * on the main thread. initServerConnection must run before sharedInstance, which otherwise returns
 * null. Each request runs synchronously through OkHttp on a cached thread pool, and its body is
 * read as text. A non-2xx response goes to the error action together with that text. A successful
 * one is parsed as a JSON object and goes to the success action. Any exception, including a body
 * that is not a JSON object, goes to the error action with the exception.
 */
package com.cylelix.quiz.core.data.serverConnection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.cylelix.framework.utils.LogUtils;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ServerConnection {

    private OkHttpClient httpClient;
    private ExecutorService executorService;
    private Executor mainThreadExecutorService;
    private Context context;
    private static ServerConnection sharedInstance = null;

    public final static String SERVER_RESPONSE_KEY = "response";

    public final static String SERVER_META_KEY = "meta";
    public static final String SERVER_META_STATUS_KEY = "status";
    public static final String SERVER_META_ERRNO_KEY = "errno";
    public static final String SERVER_META_MSG_KEY = "msg";

    public static final String SERVER_DATA_KEY = "data";

    public static final String SERVER_APPLICATION_ID_KEY = "appId";

    /**
     * Each call replaces any earlier instance.
     */
    public static final void initServerConnection(Context context){
        sharedInstance = new ServerConnection(context);
    }
    public static ServerConnection sharedInstance() {
        return sharedInstance;
    }

    private ServerConnection(Context context){
        super();
        this.context = context;
        // A cached pool creates threads on demand and reuses idle ones, so concurrent requests do
        // not wait behind each other.
        this.executorService = Executors.newCachedThreadPool();
        this.mainThreadExecutorService = new MainThreadExecutor();
        this.httpClient = new OkHttpClient();
    }

    public void addServerConnectionRequest(final ServerConnectionRequest request){
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The logging flag is read once per request and used for all of its log lines.
                final boolean shouldLog = ApplicationConfiguration.sharedInstance().logNetwork();
                if (shouldLog){
                    LogUtils.d(ServerConnection.this.getClass().getSimpleName(), "Start loading request : \n" + request);
                }
                try {
                    final Response response = httpClient.newCall(request.request()).execute();
                    // The body is read in full before the status is checked, so error callbacks
                    // also receive the server's text.
                    final String resp = response.body().string();
                    try {
                        if (shouldLog){
                            LogUtils.d(ServerConnection.this.getClass().getSimpleName(), "Did complete request : " + request.getUrl() + "\nResponse : " + resp + "\n");
                        }
                    } catch (Exception e){
                        if (shouldLog){
                            LogUtils.d(ServerConnection.this.getClass().getSimpleName(), "Did complete request : " + request.getUrl() + "\n");
                        }
                    }
                    // In OkHttp, isSuccessful means a status code from 200 to 299.
                    if (!response.isSuccessful()){
                        if (shouldLog){
                            LogUtils.d(ServerConnection.this.getClass().getSimpleName(), "Error (" + response.code() + ") \n" + response.message() + "\n");
                        }
                        mainThreadExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                request.executeErrorAction(response, resp, null);
                            }
                        });
                    } else {
                        // A body that does not parse as a JSON object throws here and is reported
                        // through the catch below, with a null response.
                        final JSONObject jsonResponse = new JSONObject(resp);
                        if (shouldLog){
                            LogUtils.d(ServerConnection.this.getClass().getSimpleName(), "Success : " + request.getUrl() + "\n");
                        }
                        mainThreadExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                request.executeSuccessAction(response, jsonResponse);
                            }
                        });
                    }
                } catch (final Exception e){
                    e.printStackTrace();
                    if (shouldLog){
                        LogUtils.d(ServerConnection.this.getClass().getSimpleName(), "Did fail request : " + request.getUrl() + "\n");
                    }
                    // All callbacks are posted to the main thread, so request actions may touch
                    // UI.
                    mainThreadExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            request.executeErrorAction(null, null, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts each command to a Handler on the main looper.
     */
    private class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
