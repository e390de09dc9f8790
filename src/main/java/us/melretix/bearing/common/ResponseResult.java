/*
 * Immutable holder for one HTTP call's outcome. Only the success flag has a getter, so callers can
 * reach the status code and message only through toString.
 */
package us.melretix.bearing.common;

/**
 * What an HTTP call to the analytics server gave: whether it was taken, the status code (-1 when
 * no answer came) and the answer's body or the error's message.
 */
public class ResponseResult {
    private final boolean success;
    private final int statusCode;
    private final String message;

    public ResponseResult(boolean success, int statusCode, String message) {
        this.success = success;
        this.statusCode = statusCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // Gives, for example, "success: true, statusCode: 200, message: 2", and tests match on
        // that ending.
        return String.format("success: %s, statusCode: %s, message: %s", success, statusCode, message);
    }
}
