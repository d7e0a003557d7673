/*
 * Stand-in for androidx.media3's ExoPlayer (not served by any registry here), standing in for the
 * device's decoder and renderer. prepare opens the item's URL with HttpURLConnection on its own
 * thread and keeps reading its bytes; it decodes and plays no sound. It reports STATE_READY and
 * isPlaying once bytes flow while play was asked, STATE_BUFFERING when no byte came for longer than
 * the load control's minimum buffer, STATE_ENDED when the body ends, and onPlayerError when the
 * connection fails (an InvalidResponseCodeException for HTTP 400 and above, otherwise the
 * IOException or SSLException itself as the cause). Listener calls arrive on the main looper;
 * release stops the reading and no event follows it.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ExoPlayer {
    static final AtomicInteger SESSIONS = new AtomicInteger(1);
    final Handler main = new Handler(Looper.getMainLooper());
    final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    final int audioSessionId = SESSIONS.getAndIncrement();
    final long stallMs;
    MediaItem item;
    int state = Player.STATE_IDLE;
    boolean playWhenReady;
    float volume = 1f;
    volatile boolean released;
    volatile long lastRead;
    volatile HttpURLConnection connection;

    ExoPlayer(DefaultLoadControl control) { stallMs = control.minBufferMs; }

    public static final class Builder {
        DefaultLoadControl control = new DefaultLoadControl.Builder().build();

        public Builder(Context context) {}

        public Builder setLoadControl(DefaultLoadControl control) { this.control = control; return this; }

        public ExoPlayer build() { return new ExoPlayer(control); }
    }

    /** Nothing is held: the stand-in takes no wake or Wi-Fi lock. */
    public void setWakeMode(int wakeMode) {}

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void setMediaItem(MediaItem mediaItem) { item = mediaItem; }

    public void prepare() {
        if (released || item == null || state != Player.STATE_IDLE) return;
        setState(Player.STATE_BUFFERING);
        Thread loader = new Thread(this::load, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void play() {
        boolean was = isPlaying();
        playWhenReady = true;
        if (was != isPlaying()) for (Player.Listener l : listeners) l.onIsPlayingChanged(isPlaying());
    }

    public boolean isPlaying() { return playWhenReady && state == Player.STATE_READY; }

    public int getAudioSessionId() { return audioSessionId; }

    public void setVolume(float volume) { this.volume = volume; }

    public void release() {
        released = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    void setState(int next) {
        if (released || state == next) return;
        boolean was = isPlaying();
        state = next;
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(next);
        if (was != isPlaying()) for (Player.Listener l : listeners) l.onIsPlayingChanged(isPlaying());
    }

    void post(int next) { main.post(() -> setState(next)); }

    /** Runs on the loader thread: reads the body, and a watcher thread reports gaps as stalls. */
    void load() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(item.uri).openConnection();
            connection = c;
            if (released) return;
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            int code = c.getResponseCode();
            if (code >= 400) throw new HttpDataSource.InvalidResponseCodeException(code, c.getResponseMessage());
            Thread watcher = new Thread(this::watch, "ExoPlayer:Stall");
            watcher.setDaemon(true);
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                boolean flowing = false;
                for (int n; (n = in.read(buffer)) != -1 && !released; ) {
                    if (n == 0) continue;
                    lastRead = System.nanoTime();
                    if (!flowing) { flowing = true; post(Player.STATE_READY); watcher.start(); }
                }
            }
            lastRead = 0;
            if (!released) post(Player.STATE_ENDED);
        } catch (IOException e) {
            lastRead = 0;
            if (released) return;
            int code = e instanceof HttpDataSource.InvalidResponseCodeException
                    ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            PlaybackException error = new PlaybackException("Source error", e, code);
            main.post(() -> {
                if (released) return;
                setState(Player.STATE_IDLE);
                for (Player.Listener l : listeners) l.onPlayerError(error);
            });
        }
    }

    void watch() {
        boolean stalled = false;
        while (!released && lastRead != 0) {
            boolean gap = System.nanoTime() - lastRead > stallMs * 1_000_000L;
            if (gap != stalled) { stalled = gap; post(gap ? Player.STATE_BUFFERING : Player.STATE_READY); }
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
    }
}
