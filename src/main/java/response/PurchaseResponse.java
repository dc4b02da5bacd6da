/*
 * The request is cast to GooglePurchaseRequest in both callbacks, so this listener may only be
 * given that kind of request.
 */
package response;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import app.api.request.GooglePurchaseRequest;
import app.api.request.GooglePurchaseResponse;
import de.greenrobot.event.EventBus;
import events.PurchaseVerificationEvent;

/**
 * Turns the server's verdict on a purchase into a sticky PurchaseVerificationEvent that carries
 * the request's payload.
 */
public class PurchaseResponse implements PushManager.PushTokenListener {

    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {
        Object payload = ((GooglePurchaseRequest) request).getPayload();
        // Credits come only from a successful reply; the error path reports 0.
        int credits = ((GooglePurchaseResponse) response).credits;
        EventBus.getDefault().postSticky(new PurchaseVerificationEvent(payload, 0, credits));
    }

    @Override
    public void onTokenError(int error, PushRequest request) {
        // The payload is read from the request even on error, so a subscriber can match the
        // verdict to the purchase it belongs to.
        Object payload = ((GooglePurchaseRequest) request).getPayload();
        EventBus.getDefault().postSticky(new PurchaseVerificationEvent(payload, error, 0));
    }
}
