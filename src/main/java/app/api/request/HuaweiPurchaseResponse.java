package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;
import n7.b0_2;

import org.json.JSONObject;

/**
 * Huawei purchase response
 *
 */
public class HuaweiPurchaseResponse extends PushResponse {

    public int credits;

    public HuaweiPurchaseResponse(a0_2 response) {
        super(RequestType.HUAWEI_PURCHASE, response);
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
