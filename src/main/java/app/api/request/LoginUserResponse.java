package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;
import n7.b0_2;

import org.json.JSONObject;

/**
 * Log in user response
 *
 */
public class LoginUserResponse extends PushResponse {

    public String token;
    public int userId;

    public LoginUserResponse(a0_2 response) {
        super(RequestType.LOGIN_USER, response);
    }

    /**
     * Both "token" and "userid" are required. Either one missing throws, so the parse fails.
     */
    @Override
    public void parseResponse(b0_2 responseObject) throws Exception {

        String responseString = responseObject.n();

        // Now parse
        JSONObject jsonObject = new JSONObject(responseString);

        // Update raw message
        rawResponse = jsonObject.toString(8);

        // Token & ID
        this.token = jsonObject.getString("token");
        // getInt throws if "userid" is absent or not a number.
        this.userId = jsonObject.getInt("userid");
    }


}
