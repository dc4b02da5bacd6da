/*
 * Sends real requests through PushManager to the GameApiServer that AppTestBase starts. It checks
 * that a signed-in request parses into its response type, and that failures come back through
 * onTokenError as distinct codes: an HTTP status, ERROR_DATA or ERROR_NETWORK.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.api.request.GetGameStateRequest;
import app.api.request.GetGameStateResponse;
import za.co.callevik.mxgalaxywars.AppTestBase;

public class PushManagerTest extends AppTestBase {

    /** Sends the request and returns the error code, or 0 with the response on success. */
    private static Object send(PushRequest request) throws Exception {
        // The future hands the listener's result to the test thread, and whichever callback runs
        // first completes it. get waits at most 10 seconds and throws TimeoutException if neither
        // callback fires.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        PushManager.getInstance().send(request, new PushManager.PushTokenListener() {
            @Override
            public void onTokenUpdated(PushRequest request, PushResponse response) {
                outcome.complete(response);
            }

            @Override
            public void onTokenError(int error, PushRequest request) {
                outcome.complete(error);
            }
        });
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aRequestCarriesTheStoredTokenAndItsReplyIsParsed() throws Exception {
        // The stored token lets the server accept the request, and the server answers with three
        // servers.
        signIn();

        Object outcome = send(new GetGameStateRequest());

        assertTrue(outcome instanceof GetGameStateResponse);
        assertEquals(3, ((GetGameStateResponse) outcome).servers.size());
    }

    @Test
    public void errorsTellTheStatusBadDataAndTheNetworkApart() throws Exception {
        // Without signIn no token is stored, so the server's 401 comes back as the error code
        // itself.
        assertEquals(401, send(new GetGameStateRequest()));
        // A request whose path does not serve a reply of the expected shape ends in ERROR_DATA
        // rather than in a status code.
        assertEquals(PushManager.ERROR_DATA, send(new PushRequest(RequestType.GET_GAME_STATE, HttpMethod.GET, "/privacy", false)));
        assertEquals(PushManager.ERROR_DATA, send(new PushRequest(RequestType.LOG_MESSAGE, HttpMethod.POST, "/log", false)));
        // Once the server has stopped the connection fails, which is reported as ERROR_NETWORK.
        server.stop();
        assertEquals(PushManager.ERROR_NETWORK, send(new GetGameStateRequest()));
    }
}
