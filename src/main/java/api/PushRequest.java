/*
 * Holds the fixed description of one API call, which PushManager reads when it builds the HTTP
 * request. Subclasses add their own fields and serialize them in buildBody.
 */
package api;

import org.json.JSONException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A request to the game's API: its type, method, path below the API base URL, and whether it
 * carries the stored access token. Requests with a body override buildBody.
 */
public class PushRequest {

    /**
     * The JSON content type for subclasses' bodies; OkHttp sends the charset as part of the
     * Content-Type header.
     */
    protected static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final RequestType type;
    private final HttpMethod method;
    private final String path;
    private final boolean authorized;

    /**
     * The JSON text of the body, kept for the log once buildBody has run.
     */
    protected String rawRequest;

    public PushRequest(RequestType type, HttpMethod method, String path, boolean authorized) {
        this.type = type;
        this.method = method;
        this.path = path;
        this.authorized = authorized;
    }

    /**
     * Returns null for a request without a body.
     */
    protected RequestBody buildBody() throws JSONException {
        // PushManager passes this to OkHttp's method(), which accepts null only for methods
        // without a body, such as GET.
        return null;
    }

    public RequestType getType() {
        return type;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public boolean isAuthorized() {
        return authorized;
    }
}
