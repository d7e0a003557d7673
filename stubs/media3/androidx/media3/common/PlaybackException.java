/*
 * Stand-in for androidx.media3 (not served by any registry here): the error the stand-in
 * ExoPlayer reports, with the failure as its cause.
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCodeName() {
        return errorCode == ERROR_CODE_IO_BAD_HTTP_STATUS ? "ERROR_CODE_IO_BAD_HTTP_STATUS"
                : "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
    }
}
