/*
 * Posts a Google Play purchase to /callback/google_purchase as a JSON body holding the receipt and
 * its signature.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;
import okhttp3.RequestBody;

/**
 * Google purchased request
 *
 */
public class GooglePurchaseRequest extends PushRequest {

    private final String receipt;
    private final String signature;
    private final Object payload;

    public GooglePurchaseRequest(String receipt, String signature, Object payload) {
        super(RequestType.GOOGLE_PURCHASE, HttpMethod.POST, "/callback/google_purchase", true);

        this.receipt = receipt;
        this.signature = signature;
        this.payload = payload;
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        JSONObject requestObject = new JSONObject();
        // The receipt is sent under the key "purchase", not "receipt".
        requestObject.put("purchase", receipt);
        requestObject.put("signature", signature);

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

    /**
     * The payload is never written into the body; it stays on the request object and is only
     * returned here.
     */
    public Object getPayload() {
        return payload;
    }

}
