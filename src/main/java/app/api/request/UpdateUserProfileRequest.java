/*
 * Sends the user's editable profile fields by PUT to /profile. Real name, birth date and gender
 * are sent as an explicit JSON null when unset. Email, mobile number and language go out exactly
 * as the profile holds them.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;
import model.UserProfile;
import okhttp3.RequestBody;
import util.AppUtils;

/**
 * Update user profile request
 *
 */
public class UpdateUserProfileRequest extends PushRequest {

    private final UserProfile profile;

    public UpdateUserProfileRequest(UserProfile profile) {
        super(RequestType.UPDATE_USER_PROFILE, HttpMethod.PUT, "/profile", true);

        this.profile = profile;
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        JSONObject requestObject = new JSONObject();

        // Real name
        if (AppUtils.isNullOrEmpty(profile.getRealName())) {
            // JSONObject.NULL keeps the key with a null value, so a null or empty real name clears
            // the field instead of sending an empty string.
            requestObject.put("realname", JSONObject.NULL);
        } else {
            requestObject.put("realname", profile.getRealName());
        }

        // Birth date
        if (AppUtils.isNullOrEmpty(profile.getBirthDate())) {
            requestObject.put("birthdate", JSONObject.NULL);
        } else {
            requestObject.put("birthdate", profile.getBirthDate());
        }

        // Gender, -1 when not set
        if (profile.getGender() == -1) {
            // -1 marks an unset gender, matching what GetUserProfileResponse stores for a null
            // one; 0 or any other value is sent as it is.
            requestObject.put("gender", JSONObject.NULL);
        } else {
            requestObject.put("gender", profile.getGender());
        }

        // Email address
        requestObject.put("email", profile.getEmail());

        // MSISDN
        requestObject.put("mobilenumber", profile.getMobileNumber());

        // Output language
        requestObject.put("language", profile.getLanguage());

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

}
