/*
 * Binds an HTTP response to the LOG_MESSAGE type and adds no fields or parsing of its own.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;

/**
 * Log message response
 *
 */
public class LogMessageResponse extends PushResponse {

    public LogMessageResponse(Response response) {

        super(RequestType.LOG_MESSAGE, response);

    }

}
