/*
 * Sends each PushRequest asynchronously through one shared OkHttp client and reports the outcome
 * to an optional PushTokenListener. send builds the URL from the api_base_url string plus the
 * request's path and asks the request for its body. It adds a bearer header from the stored access
 * token when the request is authorized, then enqueues the call. The callback picks a response
 * class by RequestType through createResponse and lets it parse a successful body; every other
 * outcome becomes a single int code. The listener gets exactly one call per send: on the caller's
 * thread when the body can't be built, otherwise on OkHttp's callback thread.
 */
package api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.net.ssl.SSLException;

import app.api.request.AckPushNotificationResponse;
import app.api.request.AmazonPurchaseResponse;
import app.api.request.AuthenticateUserResponse;
import app.api.request.ClearPushTokensResponse;
import app.api.request.GetGameStateResponse;
import app.api.request.GetUserProfileResponse;
import app.api.request.GooglePurchaseResponse;
import app.api.request.HuaweiPurchaseResponse;
import app.api.request.LinkUserCredentialsResponse;
import app.api.request.LogMessageResponse;
import app.api.request.LoginUserResponse;
import app.api.request.RegisterPushTokenResponse;
import app.api.request.UpdateDeviceInfoResponse;
import app.api.request.UpdateUserProfileResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;

/**
 * Sends requests to the game's API (the base URL is the api_base_url setting) on OkHttp's
 * threads, and tells the listener the parsed reply or an error code: an HTTP status, or one of
 * the negative ERROR_ codes.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    /**
     * The ERROR_ codes are negative so they never clash with HTTP statuses, which are positive;
     * one int then carries both kinds, and 0 is left for success.
     */
    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_SSL = -2;
    public static final int ERROR_TIMEOUT = -3;
    /** The request could not be built or the reply could not be parsed. */
    public static final int ERROR_DATA = -4;

    /**
     * Created lazily under the class lock in getInstance, so every send shares this one
     * OkHttpClient and its connection pool.
     */
    private static PushManager instance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Exactly one method is called per send: onTokenUpdated with the parsed response, or
     * onTokenError with an HTTP status or an ERROR_ code.
     */
    public interface PushTokenListener {
        void onTokenUpdated(PushRequest request, PushResponse response);

        void onTokenError(int error, PushRequest request);
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * The listener may be null when nobody needs the outcome.
     */
    public void send(final PushRequest request, final PushTokenListener listener) {
        // The application context is used, so callers need no context of their own. The base URL
        // and path are joined by plain concatenation, with no slash added or removed.
        Context context = GalaxyWarsApplication.getAppContext();
        Request.Builder builder = new Request.Builder()
                .url(context.getString(R.string.api_base_url) + request.getPath());
        try {
            // buildBody runs here, before anything goes out, so a JSON error in a subclass is
            // reported as ERROR_DATA on the caller's thread and no call is made. OkHttp's method()
            // also throws when GET is given a body or POST/PUT is given none, and that lands in
            // the same catch.
            builder.method(request.getMethod().name(), request.buildBody());
        } catch (Exception e) {
            Log.e(TAG, "Unable to build " + request.getType(), e);
            if (listener != null) {
                listener.onTokenError(ERROR_DATA, request);
            }
            return;
        }
        if (request.isAuthorized()) {
            // The token is read from Prefs on every send, so a token saved after login is used by
            // the next authorized request.
            builder.header("Authorization", "Bearer " + Prefs.AccessTokenPrefs.getAccessToken(context));
        }
        // rawRequest stays null unless the subclass's buildBody stored the JSON text.
        Log.d(TAG, request.getType() + " -> " + request.rawRequest);

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, request.getType() + " failed", e);
                if (listener != null) {
                    // Every transport failure is reduced to one code by errorCode; the exception
                    // itself only reaches the log.
                    listener.onTokenError(errorCode(e), request);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                int result;
                // Set only once a response object was created; it is handed to the listener only
                // when result is 0.
                PushResponse pushResponse = null;
                // try-with-resources closes the reply on every path, including a parse exception,
                // and so frees the connection. The listener runs after the close, so parseResponse
                // must take all it needs from the body.
                try (Response reply = response) {
                    if (reply.isSuccessful()) {
                        pushResponse = createResponse(request.getType(), reply);
                        // Any exception here, such as a JSON or cast error in a subclass's parser,
                        // becomes ERROR_DATA in the catch below.
                        pushResponse.parseResponse(reply.body());
                        Log.d(TAG, request.getType() + " <- " + pushResponse.rawResponse);
                        result = 0;
                    } else {
                        Log.e(TAG, request.getType() + " <- HTTP " + reply.code());
                        // A non-2xx status is passed on unchanged as the error code; for example,
                        // a 409 reaches the listener as 409.
                        result = reply.code();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse " + request.getType(), e);
                    result = ERROR_DATA;
                }
                // The listener is called outside the try, so an exception thrown by the listener
                // is not turned into ERROR_DATA and cannot cause a second callback.
                if (listener != null) {
                    if (result == 0) {
                        listener.onTokenUpdated(request, pushResponse);
                    } else {
                        listener.onTokenError(result, request);
                    }
                }
            }
        });
    }

    private static int errorCode(IOException e) {
        if (e instanceof SSLException) {
            return ERROR_SSL;
        }
        // OkHttp reports its timeouts as SocketTimeoutException or InterruptedIOException("timeout")
        if (e instanceof InterruptedIOException) {
            return ERROR_TIMEOUT;
        }
        // SocketTimeoutException extends InterruptedIOException, so both timeout forms take the
        // branch above. Every other IOException, such as an unknown host or a refused connection,
        // counts as a network error.
        return ERROR_NETWORK;
    }

    /**
     * Every type except UPDATE_USER_PROFILE has its own case, so the default produces
     * UpdateUserProfileResponse. A new RequestType with no case here would also be parsed as a
     * profile update.
     */
    private static PushResponse createResponse(RequestType type, Response response) {
        switch (type) {
            case ACK_PUSH_NOTIFICATION: return new AckPushNotificationResponse(response);
            case AMAZON_PURCHASE: return new AmazonPurchaseResponse(response);
            case AUTHENTICATE_USER: return new AuthenticateUserResponse(response);
            case CLEAR_PUSH_TOKENS: return new ClearPushTokensResponse(response);
            case GET_GAME_STATE: return new GetGameStateResponse(response);
            case GET_USER_PROFILE: return new GetUserProfileResponse(response);
            case GOOGLE_PURCHASE: return new GooglePurchaseResponse(response);
            case HUAWEI_PURCHASE: return new HuaweiPurchaseResponse(response);
            case LINK_USER_CREDENTIALS: return new LinkUserCredentialsResponse(response);
            case LOGIN_USER: return new LoginUserResponse(response);
            case LOG_MESSAGE: return new LogMessageResponse(response);
            case REGISTER_PUSH_TOKEN: return new RegisterPushTokenResponse(response);
            case UPDATE_DEVICE_INFO: return new UpdateDeviceInfoResponse(response);
            default: return new UpdateUserProfileResponse(response);
        }
    }
}
