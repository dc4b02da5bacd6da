/*
 * Issues a GET to /profile with no body of its own; only the type, method, path and flag are set.
 */
package app.api.request;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;

/**
 * Get user profile request
 *
 */
public class GetUserProfileRequest extends PushRequest {

    public GetUserProfileRequest() {
        super(RequestType.GET_USER_PROFILE, HttpMethod.GET, "/profile", true);
    }
}
