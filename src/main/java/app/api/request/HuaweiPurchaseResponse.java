/*
 * Parses a Huawei purchase reply, keeping a pretty-printed copy of the JSON in rawResponse and
 * reading the credits count.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Huawei purchase response
 *
 */
public class HuaweiPurchaseResponse extends PushResponse {

    public int credits;

    public HuaweiPurchaseResponse(Response response) {
        super(RequestType.HUAWEI_PURCHASE, response);
    }

    @Override
    public void parseResponse(ResponseBody responseObject) throws Exception {

        String responseString = responseObject.string();

        // Now parse
        JSONObject jsonObject = new JSONObject(responseString);

        // Update raw message
        rawResponse = jsonObject.toString(8);

        // getInt throws when "credits" is missing or not numeric, failing the parse instead of
        // leaving credits at zero.
        this.credits = jsonObject.getInt("credits");
    }


}
