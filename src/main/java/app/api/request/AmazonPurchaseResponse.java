package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;
import n7.b0_2;

import org.json.JSONObject;

public class AmazonPurchaseResponse extends PushResponse {

    public int credits;

    /**
     * Tags the response as an Amazon purchase before parsing.
     */
    public AmazonPurchaseResponse(a0_2 response) {

        super(RequestType.AMAZON_PURCHASE, response);

    }

    /**
     * getInt throws when "credits" is missing or not numeric, so the whole parse fails.
     */
    @Override
    public void parseResponse(b0_2 responseObject) throws Exception {

        String responseString = responseObject.n();

        // Now parse
        JSONObject jsonObject = new JSONObject(responseString);

        // Update raw message
        rawResponse = jsonObject.toString(8);

        this.credits = jsonObject.getInt("credits");

    }

}
