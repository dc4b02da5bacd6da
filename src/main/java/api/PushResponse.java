/*
 * Base of the per-type reply classes that PushManager creates in createResponse and then asks to
 * parse the body.
 */
package api;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A successful reply from the game's API. Replies that carry data override parseResponse.
 */
public class PushResponse {

    /**
     * The reply's text, kept for the log once parseResponse has run.
     */
    protected String rawResponse;

    /**
     * Each response names its request type; the body is read in parseResponse.
     */
    public PushResponse(RequestType type, Response response) {
    }

    public void parseResponse(ResponseBody responseObject) throws Exception {
        // Reads the whole body as text. PushManager closes the response right after, so the body
        // can't be read later.
        rawResponse = responseObject.string();
    }
}
