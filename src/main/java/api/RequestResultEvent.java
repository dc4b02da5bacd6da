/*
 * Base of the bus events that report a request's result, sharing one error code and the tests that
 * sort it into its kind.
 */
package api;

/**
 * What a request's callback posts on the event bus: success, or the error code PushManager gave.
 */
public class RequestResultEvent {

    private final int errorCode;

    /**
     * errorCode is 0 on success, else an HTTP status or one of PushManager's ERROR_ codes.
     */
    protected RequestResultEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public boolean isNetworkError() {
        return errorCode == PushManager.ERROR_NETWORK;
    }

    public boolean isSslError() {
        return errorCode == PushManager.ERROR_SSL;
    }

    public boolean isTimeout() {
        return errorCode == PushManager.ERROR_TIMEOUT;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The HTTP status of a refused request, or 0 when no reply came.
     */
    public int getStatusCode() {
        // Negative ERROR_ codes and 0 both give 0, so the result is a real HTTP status or nothing.
        // For example, 404 gives 404 and ERROR_TIMEOUT (-3) gives 0.
        return errorCode > 0 ? errorCode : 0;
    }
}
