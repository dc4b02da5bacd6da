/*
 * Parses the login reply, keeping a pretty-printed copy of the JSON and taking out the token and
 * the numeric user id.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Log in user response
 *
 */
public class LoginUserResponse extends PushResponse {

    public String token;
    public int userId;

    public LoginUserResponse(Response response) {
        super(RequestType.LOGIN_USER, response);
    }

    @Override
    public void parseResponse(ResponseBody responseObject) throws Exception {

        String responseString = responseObject.string();

        // Now parse
        JSONObject jsonObject = new JSONObject(responseString);

        // Update raw message
        rawResponse = jsonObject.toString(8);

        // Token & ID
        this.token = jsonObject.getString("token");
        // Both reads throw when their key is absent, so a reply missing the token or "userid"
        // fails parsing rather than leaving defaults.
        this.userId = jsonObject.getInt("userid");
    }


}
