package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;

/**
 * Log message response
 *
 */
public class LogMessageResponse extends PushResponse {

    /**
     * Adds no fields; it only tags the response with its request type.
     */
    public LogMessageResponse(a0_2 response) {

        super(RequestType.LOG_MESSAGE, response);

    }

}
