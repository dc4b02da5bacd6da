package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;

/**
 * Update device information response
 *
 */
public class UpdateDeviceInfoResponse extends PushResponse {

    /**
     * Adds no fields; it only tags the response with its request type.
     */
    public UpdateDeviceInfoResponse(a0_2 response) {
        super(RequestType.UPDATE_DEVICE_INFO, response);
    }

}
