/*
 * Binds an HTTP response to the UPDATE_USER_PROFILE type and adds no fields or parsing of its own.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;

/**
 * Update user profile response
 *
 */
public class UpdateUserProfileResponse extends PushResponse {

    public UpdateUserProfileResponse(Response response) {
        super(RequestType.UPDATE_USER_PROFILE, response);
    }

}
