/*
 * Sticky event from PurchaseResponse carrying the purchase payload, the credits granted and the
 * result code, with tests for the server's statuses.
 */
package events;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CONFLICT;

import api.RequestResultEvent;

/**
 * The server's verdict on a purchase. The server answers 409 for a purchase it already credited
 * and 400 for one it refuses.
 */
public class PurchaseVerificationEvent extends RequestResultEvent {

    private final Object data;
    private final int credits;

    public PurchaseVerificationEvent(Object data, int errorCode, int credits) {
        super(errorCode);
        this.data = data;
        this.credits = credits;
    }

    /**
     * The payload the purchase request carried.
     */
    public Object getData() {
        return data;
    }

    public boolean isValid() {
        return isSuccess();
    }

    public int getCredits() {
        return credits;
    }

    public boolean isAlreadyProcessed() {
        // getStatusCode hides the negative ERROR_ codes, so a timeout or network error counts as
        // neither already processed nor rejected.
        return getStatusCode() == HTTP_CONFLICT;
    }

    public boolean isRejected() {
        return getStatusCode() == HTTP_BAD_REQUEST;
    }

    /**
     * Holds only the numeric code, such as "error 409" or "error -3", never text from the server.
     */
    public String getMessage() {
        return "error " + getErrorCode();
    }
}
