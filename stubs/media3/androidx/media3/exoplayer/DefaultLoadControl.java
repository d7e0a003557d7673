/*
 * Stand-in for androidx.media3 (not served by any registry here): holds the buffer durations; the
 * stand-in ExoPlayer counts a gap in the bytes longer than minBufferMs as a stall.
 */
package androidx.media3.exoplayer;

public class DefaultLoadControl {
    final int minBufferMs;

    DefaultLoadControl(int minBufferMs) { this.minBufferMs = minBufferMs; }

    public static final class Builder {
        int minBufferMs = 50_000;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs,
                int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(minBufferMs); }
    }
}
