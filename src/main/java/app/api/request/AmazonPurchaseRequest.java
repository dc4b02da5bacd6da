/*
 * Serialises an Amazon purchase into a JSON body of customer, receipt and server. Its only
 * constructor is protected and passes a null type, method and path to the base class.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.PushRequest;
import okhttp3.RequestBody;

public class AmazonPurchaseRequest extends PushRequest {

    private String customer;
    private String receipt;
    private int server;
    private Object payload;

    protected AmazonPurchaseRequest() {
        super(null, null, null, false);
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        JSONObject requestObject = new JSONObject();
        requestObject.put("customer", customer);
        requestObject.put("receipt", receipt);
        requestObject.put("server", server);

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }




    /**
     * The payload never enters the body built above; it stays on the object and is only handed
     * back here.
     */
    public Object getPayload() {
        return payload;
    }

}
