package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;

/**
 * Ack message response
 *
 */
public class AckPushNotificationResponse extends PushResponse {

    /**
     * Adds no fields; it only tags the response with its request type.
     */
    public AckPushNotificationResponse(a0_2 response) {

        super(RequestType.ACK_PUSH_NOTIFICATION, response);

    }

}
