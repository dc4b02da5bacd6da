/*
 * Parses the /profile reply into a new UserProfile, replacing whatever profile held before. Every
 * field is optional: isNull is true for both an absent key and a JSON null, so a missing text
 * field becomes an empty string and a missing gender becomes -1.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import model.UserProfile;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Get user profile response
 *
 */
public class GetUserProfileResponse extends PushResponse {

    public UserProfile profile;

    public GetUserProfileResponse(Response response) {
        super(RequestType.GET_USER_PROFILE, response);
    }

    @Override
    public void parseResponse(ResponseBody responseObject) throws Exception {

        String responseString = responseObject.string();

        // Now parse
        JSONObject jsonObject = new JSONObject(responseString);

        // Update raw message
        rawResponse = jsonObject.toString(8);

        // Parse profile data
        String realname = (jsonObject.isNull("realname")) ? "" : jsonObject.getString("realname");
        String birthdate = (jsonObject.isNull("birthdate")) ? "" : jsonObject.getString("birthdate");
        // -1 is the value UpdateUserProfileRequest treats as unset, so {"gender": null} here
        // becomes -1 and goes back out as null on the next update.
        int gender = (jsonObject.isNull("gender")) ? -1 : jsonObject.getInt("gender");
        String email = (jsonObject.isNull("email")) ? "" : jsonObject.getString("email");
        String countryCode = (jsonObject.isNull("countrycode")) ? "" : jsonObject.getString("countrycode");
        String mobileNumber = (jsonObject.isNull("mobilenumber")) ? "" : jsonObject.getString("mobilenumber");
        // The test is written the other way round from the lines above but behaves the same: null
        // or absent gives an empty string.
        String language = (!jsonObject.isNull("language")) ? jsonObject.getString("language") : "";

        // Update user's profile
        profile = new UserProfile();
        profile.setRealName(realname);
        profile.setBirthDate(birthdate);
        profile.setGender(gender);
        profile.setEmail(email);
        profile.setCountryCode(countryCode);
        profile.setMobileNumber(mobileNumber);
        profile.setLanguage(language);

    }

}
