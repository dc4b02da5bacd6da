/*
 * Binds an HTTP response to the UPDATE_DEVICE_INFO type and adds no fields or parsing of its own.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;

/**
 * Update device information response
 *
 */
public class UpdateDeviceInfoResponse extends PushResponse {

    public UpdateDeviceInfoResponse(Response response) {
        super(RequestType.UPDATE_DEVICE_INFO, response);
    }

}
