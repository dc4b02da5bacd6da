package api;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A successful reply from the game's API. Replies that carry data override parseResponse.
 */
public class PushResponse {

    private final RequestType type;

    /**
     * The reply's text, kept for the log once parseResponse has run.
     */
    protected String rawResponse;

    public PushResponse(RequestType type, Response response) {
        this.type = type;
    }

    public void parseResponse(ResponseBody responseObject) throws Exception {
        rawResponse = responseObject.string();
    }

    public RequestType getType() {
        return type;
    }
}
