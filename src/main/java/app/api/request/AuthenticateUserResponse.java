package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;
import n7.b0_2;

import org.json.JSONObject;

/**
 * Authenticate user response
 *
 */
public class AuthenticateUserResponse extends PushResponse {

    public String token;
    public int userId;

    public AuthenticateUserResponse(a0_2 response) {
        super(RequestType.AUTHENTICATE_USER, response);
    }

    /**
     * Both "token" and "userid" are required. A missing one throws, so the parse fails.
     */
    @Override
    public void parseResponse(b0_2 responseObject) throws Exception {

        String responseString = responseObject.n();

        // Now parse
        JSONObject jsonObject = new JSONObject(responseString);

        // Update raw message
        rawResponse = jsonObject.toString(8);

        // Token
        this.token = jsonObject.getString("token");
        // getInt throws if "userid" is absent or not a number.
        this.userId = jsonObject.getInt("userid");

    }


}
