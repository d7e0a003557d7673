/*
 * Stand-in for androidx.media3 (not served by any registry here): a media item is the URI the
 * stand-in ExoPlayer opens.
 */
package androidx.media3.common;

public final class MediaItem {
    public final String uri;
    private MediaItem(String uri) { this.uri = uri; }
    public static MediaItem fromUri(String uri) { return new MediaItem(uri); }
}
