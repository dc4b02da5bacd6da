/*
 * Issues a GET to /state with no body of its own; only the type, method, path and flag are set.
 */
package app.api.request;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;

/**
 * Get game state request
 *
 */
public class GetGameStateRequest extends PushRequest {

    public GetGameStateRequest() {
        super(RequestType.GET_GAME_STATE, HttpMethod.GET, "/state", true);
    }

}
