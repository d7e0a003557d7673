/*
 * Stand-in for androidx.media3 (not served by any registry here): the HTTP status failure that the
 * stand-in ExoPlayer puts under its PlaybackException.
 */
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource {
    class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String message) {
            super("Response code: " + responseCode + (message == null ? "" : " " + message));
            this.responseCode = responseCode;
        }
    }
}
