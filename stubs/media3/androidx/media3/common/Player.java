/*
 * Stand-in for androidx.media3 (not served by any registry here): the playback states and the
 * listener that the stand-in ExoPlayer reports to.
 */
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
