package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;

/**
 * Update user profile response
 *
 */
public class UpdateUserProfileResponse extends PushResponse {

    /**
     * Adds no fields; it only tags the response with its request type.
     */
    public UpdateUserProfileResponse(a0_2 response) {
        super(RequestType.UPDATE_USER_PROFILE, response);
    }

}
