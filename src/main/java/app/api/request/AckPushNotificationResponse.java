/*
 * Binds an HTTP response to the ACK_PUSH_NOTIFICATION type and adds no fields or parsing of its
 * own.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;

/**
 * Ack message response
 *
 */
public class AckPushNotificationResponse extends PushResponse {

    public AckPushNotificationResponse(Response response) {

        super(RequestType.ACK_PUSH_NOTIFICATION, response);

    }

}
