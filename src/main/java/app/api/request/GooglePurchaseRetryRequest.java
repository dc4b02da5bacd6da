/*
 * Builds the same purchase and signature body as GooglePurchaseRequest, but its only constructor
 * is protected and passes a null type, method and path to the base class. The payload is held
 * beside the body and only exposed through getPayload.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.PushRequest;
import okhttp3.RequestBody;

/**
 * Google purchased retry request
 *
 */
public class GooglePurchaseRetryRequest extends PushRequest {

    private String receipt;
    private String signature;
    private Object payload;

    protected GooglePurchaseRetryRequest() {
        super(null, null, null, false);
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        JSONObject requestObject = new JSONObject();
        requestObject.put("purchase", receipt);
        requestObject.put("signature", signature);

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }




    public Object getPayload() {
        return payload;
    }

}
