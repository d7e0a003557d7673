/*
 * Runs a foreground service that streams one live audio source through ExoPlayer and exposes it
 * through a MediaSession, a media-style notification and a package-local status broadcast.
 * Commands arrive as intents (PLAY, TOGGLE, STOP, SOUND) or as session callbacks, and all of them
 * are handled on the main looper. Every state change goes through notifyState, which drives
 * metadata polling, the session, the broadcast and the notification. A generation counter is
 * bumped by each start, pause, finish or destroy, so listeners, retries and timers from an earlier
 * attempt compare their captured token and do nothing. Errors lead to backoff reconnects or to a
 * wait for a validated network, while listed HTTP codes and TLS errors end playback.
 */
package com.vallelio.official;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public class AudioService extends Service {

    private static final String CHANNEL = "radio_pilafi_audio";
    private static final int NOTIFICATION_ID = 1202;
    /**
     * Five minutes; if a user pause is still in place after this long, expirePause ends the
     * session completely.
     */
    private static final long PAUSE_GRACE_MS = 5 * 60 * 1000L;
    /**
     * How long a rebuffer after playback has started may last before watchBuffer counts it as a
     * failure.
     */
    private static final long BUFFER_TIMEOUT_MS = 20_000L;

    /**
     * Reconnect delays indexed by retryCount, with the index capped at the last entry: count 0
     * gives 2000 ms, count 2 gives 10000 ms, and from count 5 on every retry waits 60000 ms.
     */
    private static final int[] BACKOFF_MS = {2_000, 5_000, 10_000, 20_000, 30_000, 60_000};

    /**
     * Actions accepted by onStartCommand; STATUS is instead the action of the broadcast that
     * notifyState sends.
     */
    static final String PLAY = "com.vallelio.official.PLAY";
    static final String TOGGLE = "com.vallelio.official.TOGGLE";
    static final String STOP = "com.vallelio.official.STOP";
    static final String SOUND = "com.vallelio.official.SOUND";
    static final String STATUS = "com.vallelio.official.STATUS";
    static final String LIVE = "https://stream.example/live/stream.mp3";

    /**
     * Static so other components can read the latest state and track without binding; volatile
     * because those readers may run on other threads.
     */
    static volatile String currentState = "stopped";
    static volatile MainActivity.Track nowPlaying;

    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService metadataWorker = Executors.newSingleThreadExecutor();
    /**
     * Touched only on the main thread; keeps at most one metadata fetch in flight.
     */
    boolean metadataBusy = false;
    boolean destroyed = false;
    String mediaTitle = "Radio Pilafi";
    /**
     * Started by notifyState("playing") and removed by any other state. Each run hands the fetch
     * to the worker thread and posts the result back to the main thread before touching any
     * fields.
     */
    final Runnable metadataPoll = new Runnable() {
        @Override public void run() {
            if (destroyed || !"playing".equals(state)) return;
            // A fetch is still running, so check again in one second instead of queueing a second
            // fetch.
            if (metadataBusy) { main.postDelayed(this, 1000); return; }
            metadataBusy = true;
            // Captured so that a result arriving after a pause or restart (generation bumped) is
            // dropped.
            final long token = generation;
            metadataWorker.execute(() -> {
                MainActivity.Track track = MainActivity.Track.fetch();
                main.post(() -> {
                    metadataBusy = false;
                    if (destroyed || !"playing".equals(state) || token != generation) return;
                    nowPlaying = track;
                    // && binds tighter than ||, so the default title is used for no track, a blank
                    // title, or a known track with zero or less time left.
                    String title = track == null || track.title.trim().isEmpty() ||
                            track.known && track.left() <= 0 ? "Radio Pilafi" : track.title;
                    // The session and notification are rebuilt only when the title changes, not on
                    // every poll.
                    if (!title.equals(mediaTitle)) {
                        mediaTitle = title;
                        updateMediaSession();
                        updateNotification();
                    }
                    // Clears any other pending run, for example one posted by notifyState during
                    // the fetch, so exactly one poll stays scheduled.
                    main.removeCallbacks(this);
                    // Polls every second once a track has 8 seconds or less left, to catch the
                    // change quickly, and otherwise every 5 seconds.
                    main.postDelayed(this, track != null && track.left() <= 8 ? 1000 : 5000);
                });
            });
        }
    };
    /**
     * Decoded once in onCreate and reused as session art and as the notification's large icon.
     */
    Bitmap artwork;
    MediaSession session;
    /**
     * Released by releasePlayerOnly and read by updateVolume and audioSessionId only when
     * livePlayer is null.
     */
    MediaPlayer player;
    ExoPlayer livePlayer;
    Equalizer equalizer;
    AudioManager audio;
    AudioFocusRequest focusRequest;
    BroadcastReceiver noisyReceiver;
    String name = "";
    String stream = "";
    /**
     * Always set through notifyState; the values used are stopped, loading, playing, buffering,
     * reconnecting, paused and error.
     */
    String state = "stopped";
    /**
     * Incremented by startStream, pause, finishPlayback and onDestroy; async work captures it as a
     * token and acts only while it still matches.
     */
    long generation = 0;
    /**
     * Reset by PLAY, by startStream(false), by actual playback starting and by wakeReconnect;
     * handleFailure raises it up to the table length.
     */
    int retryCount = 0;
    /**
     * 0 means no equalizer; values 1 to 3 select the band curves in applyEqualizer.
     */
    int soundPreset = 0;
    boolean prepared = false;
    /**
     * Set by a user pause and by finishPlayback; it blocks reconnects, buffer-watchdog failures
     * and resuming when audio focus returns.
     */
    boolean userPaused = false;
    /**
     * Set by a transient focus loss; it lets a later focus gain resume playback on its own.
     */
    boolean focusPaused = false;
    boolean ducked = false;
    WifiManager.WifiLock wifiLock;

    ConnectivityManager connectivity;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True while a reconnect is parked for lack of a validated network; wakeReconnect acts only in
     * this case.
     */
    boolean waitingForNetwork = false;
    Runnable retryTask;
    Runnable bufferWatchdog;
    /**
     * Removed by resume and by PLAY, so it only fires after an uninterrupted user pause.
     */
    final Runnable expirePause = () -> {
        if (userPaused && "paused".equals(state)) stopPlayback();
    };

    /**
     * A network counts as up only when it has both INTERNET and VALIDATED, so a network without
     * working internet is treated as down. Without a ConnectivityManager, or when the query is
     * refused, it returns true so playback is still attempted.
     */
    boolean networkReady() {
        if (connectivity == null) return true;
        try {
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities c = active == null ? null : connectivity.getNetworkCapabilities(active);
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (SecurityException ignored) { return true; }
    }

    /**
     * Also clears waitingForNetwork, so a later network callback cannot revive an attempt that was
     * cancelled.
     */
    void cancelReconnect() {
        if (retryTask != null) main.removeCallbacks(retryTask);
        retryTask = null; waitingForNetwork = false;
    }

    void cancelBufferWatchdog() {
        if (bufferWatchdog != null) main.removeCallbacks(bufferWatchdog);
        bufferWatchdog = null;
    }

    /**
     * Runs from the network callbacks on the main handler. It acts only while parked waiting for a
     * network, still reconnecting, now validated and not paused, and then retries after 500 ms
     * with the backoff reset.
     */
    void wakeReconnect() {
        if (!waitingForNetwork || !"reconnecting".equals(state) || !networkReady() ||
                userPaused || focusPaused || destroyed) return;
        waitingForNetwork = false; retryCount = 0;
        scheduleReconnect(generation, 500);
    }

    /**
     * Keeps at most one retry pending by replacing the previous one. When the retry fires it drops
     * itself on a stale token, a pause or an empty stream; without a network it parks again and
     * rechecks every 30 s alongside wakeReconnect.
     */
    void scheduleReconnect(long token, long delay) {
        if (retryTask != null) main.removeCallbacks(retryTask);
        retryTask = () -> {
            retryTask = null;
            if (destroyed || token != generation || userPaused || focusPaused || stream.isEmpty()) return;
            if (!networkReady()) {
                waitingForNetwork = true;
                releaseWifi();
                notifyState("reconnecting");
                scheduleReconnect(token, 30_000);
                return;
            }
            waitingForNetwork = false;
            // true keeps retryCount, so the backoff keeps growing across consecutive failed
            // attempts.
            notifyState("loading"); startStream(true);
        };
        main.postDelayed(retryTask, delay);
    }

    /**
     * Arms a one-shot timer that fails the stream only if, after BUFFER_TIMEOUT_MS, the same
     * player in the same generation is still not playing and nothing is paused. The watched
     * reference ignores a player that has since been replaced.
     */
    void watchBuffer(long token, final ExoPlayer watched) {
        cancelBufferWatchdog();
        bufferWatchdog = () -> {
            bufferWatchdog = null;
            if (token == generation && watched == livePlayer &&
                    !watched.isPlaying() && !userPaused && !focusPaused) {
                handleFailure(token);
            }
        };
        main.postDelayed(bufferWatchdog, BUFFER_TIMEOUT_MS);
    }

    /**
     * Sets up the system services, network callback, notification channel, Wi-Fi lock, media
     * session and noisy-audio receiver once per instance. Playback itself starts only from PLAY,
     * TOGGLE or the session's onPlay.
     */
    @Override public void onCreate() {
        super.onCreate();
        soundPreset = getSharedPreferences("pilafi", MODE_PRIVATE).getInt("sound_preset", 0);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            try {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network n) { wakeReconnect(); }
                    @Override public void onCapabilitiesChanged(Network n,
                            NetworkCapabilities c) { wakeReconnect(); }
                };
                // Delivered on the main handler, so wakeReconnect runs on the same thread as every
                // other state change.
                connectivity.registerDefaultNetworkCallback(networkCallback, main);
            } catch (RuntimeException e) {
                networkCallback = null;
                Log.w("ValleLio", "Network callback unavailable", e);
            }
        }
        // IMPORTANCE_LOW shows the playback notification without a sound.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Radio Pilafi", NotificationManager.IMPORTANCE_LOW); channel.setDescription("Radio Pilafi in background"); ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // Not reference-counted, so one release frees the lock however many times acquire was
        // called.
        try { WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE); if (wm != null) { wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ValleLio:Streaming"); wifiLock.setReferenceCounted(false); } } catch(Exception e){Log.w("ValleLio","Wifi lock unavailable",e);}
        artwork = BitmapFactory.decodeResource(getResources(), R.drawable.pilafi_logo);
        session = new MediaSession(this, "ValleLio");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Each callback is posted to the main handler so it is serialised with the rest of the
        // state handling.
        session.setCallback(new MediaSession.Callback(){ @Override public void onPlay(){main.post(AudioService.this::resume);} @Override public void onPause(){main.post(()->pause(true));} @Override public void onStop(){main.post(AudioService.this::stopPlayback);} });
        session.setSessionActivity(openActivity()); session.setActive(true);
        // Audio about to move to the speaker, for example when a headset is unplugged, is handled
        // as a user pause.
        noisyReceiver = new BroadcastReceiver(){ @Override public void onReceive(Context c, Intent i){ if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())){Log.i("ValleLio","Headset disconnected: pausing");pause(true);} }}; registerReceiver(noisyReceiver,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        updateMediaSession();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY is returned on every path, so the system
        // does not recreate the service after killing it.
        if(intent==null) return START_NOT_STICKY; String action=intent.getAction();
        // PLAY clears every pause, duck and backoff flag before starting. TOGGLE pauses from any
        // active state and otherwise resumes. SOUND clamps the preset to 0–3 (7 gives 3, -1 gives
        // 0), stores it, applies it live only once prepared, and stops the service when nothing is
        // streaming.
        if(PLAY.equals(action)){ name="Radio Pilafi"; stream=LIVE; if(stream.isEmpty()){notifyState("error");return START_NOT_STICKY;} main.removeCallbacks(expirePause); userPaused=false; focusPaused=false; ducked=false; retryCount=0; session.setActive(true); acquireWifi(); beginPlayback(); }
        else if(TOGGLE.equals(action)) { if(activePlayback()) pause(true); else resume(); }
        else if(STOP.equals(action)) stopPlayback();
        else if(SOUND.equals(action)) { soundPreset=Math.max(0,Math.min(3,intent.getIntExtra("preset",0))); getSharedPreferences("pilafi",MODE_PRIVATE).edit().putInt("sound_preset",soundPreset).apply(); if(prepared&&(player!=null||livePlayer!=null)) applyEqualizer(audioSessionId()); Log.i("ValleLio","AUDIO PRESET selected="+soundPreset); updateNotification(); if(stream.isEmpty()) stopSelf(startId); }
        return START_NOT_STICKY;
    }

    /**
     * A failure is only logged, and streaming continues without the lock.
     */
    void acquireWifi(){ try{ if(wifiLock!=null&&!wifiLock.isHeld()) wifiLock.acquire(); }catch(Exception e){Log.w("ValleLio","Cannot acquire WiFi lock",e);} }
    void releaseWifi(){ try{ if(wifiLock!=null&&wifiLock.isHeld()) wifiLock.release(); }catch(Exception ignored){} }

    /**
     * Returns true at once while an earlier grant is still held. The listener runs on the main
     * handler, and a refused or failed request leaves focusRequest null so the next call builds a
     * new one.
     */
    boolean requestAudioFocus() {
        if (focusRequest != null) return true;
        try {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(f -> {
                        // On regain, full volume comes back if ducked, and playback resumes only
                        // if a focus loss, not the user, paused it.
                        if (f == AudioManager.AUDIOFOCUS_GAIN) {
                            if (ducked) { ducked = false; updateVolume(); }
                            if (focusPaused && !userPaused) { focusPaused = false; resume(); }
                        } else if (f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            ducked = true; updateVolume();
                        } else if (f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            // pause(false) keeps the focus request and the foreground state, so a
                            // later gain can resume.
                            focusPaused = true; pause(false);
                        } else if (f == AudioManager.AUDIOFOCUS_LOSS) {
                            // A permanent loss ends everything; finishPlayback then sets
                            // userPaused, so no reconnect follows.
                            focusPaused = false; stopPlayback();
                        }
                    }, main).build();
            boolean ok = audio.requestAudioFocus(focusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!ok) focusRequest = null;
            return ok;
        } catch (Exception e) {
            Log.w("ValleLio", "Audio focus unavailable", e);
            focusRequest = null;
            return false;
        }
    }
    /**
     * Errors from abandoning are ignored, but the request is cleared either way so a fresh one is
     * built next time.
     */
    void dropFocus(){ if(audio!=null&&focusRequest!=null){ try{audio.abandonAudioFocusRequest(focusRequest);}catch(Exception ignored){} focusRequest=null; } }

    void startStream(boolean keepAttempt) {
        if(stream.isEmpty()) return;
        // The order matters: pending retry and watchdog go first, the generation bump makes old
        // listeners and timers stale, and only then is the old player released.
        cancelReconnect(); cancelBufferWatchdog(); final long token = ++generation; releasePlayerOnly(); prepared=false;
        if(!keepAttempt) retryCount=0;
        // Denied focus ends the session with error instead of playing over other audio.
        if(!requestAudioFocus()){Log.w("ValleLio","Audio focus denied");finishPlayback("error");return;}
        // With no validated network the attempt parks in reconnecting and rechecks every 30 s or
        // on a network callback.
        if(!networkReady()){releaseWifi();waitingForNetwork=true;notifyState("reconnecting");scheduleReconnect(token,30_000);return;}
        acquireWifi();
        try{ startPilafiLive(token); } catch(Exception e) { Log.e("ValleLio","STREAM START FAILED "+name,e); handleFailure(token); }
    }

    void startPilafiLive(long token) {
        // DefaultLoadControl arguments in milliseconds: keep at least 1.5 s and at most 6 s
        // buffered, start after 0.3 s, and restart after a rebuffer at 0.85 s.
        DefaultLoadControl control = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(1500, 6000, 300, 850)
                .build();
        ExoPlayer p = new ExoPlayer.Builder(this)
                .setLoadControl(control)
                .build();
        livePlayer = p;
        // WAKE_MODE_NETWORK has ExoPlayer hold wake and Wi-Fi locks while it plays.
        p.setWakeMode(C.WAKE_MODE_NETWORK);
        p.addListener(new Player.Listener() {
            // Events from a player that was replaced, or from an older generation, are ignored.
            boolean current() { return livePlayer == p && generation == token; }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (!current() || !isPlaying) return;
                // The first real playback sets prepared, which buffering handling, volume and
                // SOUND depend on, and resets the backoff.
                prepared = true; cancelBufferWatchdog(); retryCount = 0;
                applyEqualizer(p.getAudioSessionId());
                Log.i("ValleLio", "STREAM PLAYING " + name + " audioSession=" + p.getAudioSessionId());
                notifyState("playing");
            }
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (!current()) return;
                // A live stream ending is treated as a failure and reconnected.
                if (playbackState == Player.STATE_ENDED) handleFailure(token);
                else if (playbackState == Player.STATE_BUFFERING && prepared) {
                    notifyState("buffering");
                    watchBuffer(token, p);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (!current()) return;
                Log.w("ValleLio", "Live playback: " + error.getErrorCodeName(), error);
                // Walks the cause chain: HTTP 401, 403, 404, 410 or 429, or any SSLException, ends
                // playback with error, and every other error goes through the backoff.
                for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                        if (code == 401 || code == 403 || code == 404 || code == 410 || code == 429) {
                            finishPlayback("error"); return;
                        }
                    }
                    if (cause instanceof SSLException) {
                        finishPlayback("error"); return;
                    }
                }
                handleFailure(token);
            }
        });
        p.setMediaItem(MediaItem.fromUri(stream));
        p.prepare(); p.play();
        // Start timeout: if the player has not played within 12 s it counts as a failure. The
        // timer is never removed; the token and player checks make it inert.
        main.postDelayed(() -> {
            if (token == generation && p == livePlayer && !prepared) handleFailure(token);
        }, 12_000);
    }

    /**
     * The only caller checks first that one of the two players is non-null.
     */
    int audioSessionId() { return livePlayer != null ? livePlayer.getAudioSessionId() : player.getAudioSessionId(); }

    /**
     * Ignores a stale token or a destroyed service, and stops after teardown while paused.
     * Otherwise it backs off: at retryCount 2 it waits 10000 ms and the count becomes 3, while at
     * 6 the count stays put and the wait is 60000 ms.
     */
    void handleFailure(long token){ if(token!=generation||destroyed)return; cancelReconnect(); cancelBufferWatchdog(); releasePlayerOnly(); releaseWifi(); if(userPaused||focusPaused)return; notifyState("reconnecting"); if(!networkReady()){waitingForNetwork=true;scheduleReconnect(token,30_000);Log.i("ValleLio","Waiting for validated network");return;} int delay=BACKOFF_MS[Math.min(retryCount,BACKOFF_MS.length-1)]; if(retryCount<BACKOFF_MS.length)retryCount++; Log.w("ValleLio","RECONNECT in "+delay+" ms "+name); scheduleReconnect(token,delay); }
    /**
     * user marks a user pause, which drops focus, detaches the notification from the foreground so
     * it can be dismissed, and arms expirePause. A focus pause keeps both focus and the foreground
     * state.
     */
    void pause(boolean user){ if(stream.isEmpty())return; cancelReconnect(); cancelBufferWatchdog(); generation++; if(user){userPaused=true;focusPaused=false;ducked=false;} releasePlayerOnly(); if(user)dropFocus(); releaseWifi(); notifyState("paused"); if(user){ stopForeground(STOP_FOREGROUND_DETACH); updateNotification(); main.removeCallbacks(expirePause); main.postDelayed(expirePause,PAUSE_GRACE_MS);} }
    /**
     * Restarts only if a stream is set and no player exists or the state is not already playing or
     * loading, so repeated play presses do not restart the stream.
     */
    void resume(){ if(!stream.isEmpty()&&((player==null&&livePlayer==null)||(!"playing".equals(state)&&!"loading".equals(state)))){main.removeCallbacks(expirePause);userPaused=false;focusPaused=false;beginPlayback();} }
    /**
     * The notification must be in the foreground before streaming starts; if startForeground
     * throws, the session ends with error.
     */
    void beginPlayback(){ try{ notifyState("loading"); startForeground(NOTIFICATION_ID,notification()); startStream(false); }catch(RuntimeException e){Log.w("ValleLio","Foreground playback unavailable",e);finishPlayback("error");} }
    void stopPlayback(){finishPlayback("stopped");}
    /**
     * Clearing stream makes any later pause, resume or retry a no-op, and userPaused blocks stray
     * reconnects. For "error" the notification is posted by notifyState and then cancelled here.
     */
    void finishPlayback(String s){main.removeCallbacks(expirePause);cancelReconnect();cancelBufferWatchdog();generation++;stream="";name="";userPaused=true;focusPaused=false;ducked=false;releasePlayerOnly();releaseWifi();dropFocus();notifyState(s);if(session!=null)session.setActive(false);stopForeground(true);((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);stopSelf();}
    /**
     * The equalizer is released before the player it is attached to. livePlayer is nulled before
     * release, so listener current() checks already fail during release.
     */
    void releasePlayerOnly(){prepared=false;if(equalizer!=null){try{equalizer.setEnabled(false);equalizer.release();}catch(Exception ignored){}equalizer=null;}if(livePlayer!=null){ExoPlayer p=livePlayer;livePlayer=null;p.release();}if(player!=null){try{player.reset();player.release();}catch(Exception ignored){}player=null;}}

    /**
     * Replaces any equalizer with a new one on the given audio session; preset 0 only resets
     * volume. Each band gets a gain in millibels chosen by its centre frequency; for example,
     * preset 1 at 60 Hz gives 160 mB (1.6 dB), clamped to the device range.
     */
    void applyEqualizer(int sessionId) {
        if (equalizer != null) {
            try { equalizer.setEnabled(false); equalizer.release(); } catch (Exception ignored) {}
            equalizer = null;
        }
        if (soundPreset == 0) {
            updateVolume();
            Log.i("ValleLio", "AUDIO original (no DSP)");
            return;
        }
        try {
            Equalizer created = new Equalizer(0, sessionId);
            short bands = created.getNumberOfBands();
            short[] range = created.getBandLevelRange();
            for (short b = 0; b < bands; b++) {
                // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
                float hz = created.getCenterFreq(b) / 1000f;
                int gain = 0;
                if (soundPreset == 1) {
                    if (hz < 220) gain = 160;
                    else if (hz < 900) gain = 40;
                    else if (hz > 5000) gain = -80;
                } else if (soundPreset == 2) {
                    if (hz < 180) gain = -65;
                    else if (hz > 1800 && hz < 5500) gain = 135;
                    else if (hz > 11000) gain = -30;
                } else if (soundPreset == 3) {
                    if (hz < 160) gain = 200;
                    else if (hz < 500) gain = 65;
                    else if (hz > 6000) gain = -40;
                }
                // Keeps each gain inside the device's supported level range, whose two entries are
                // the minimum and maximum.
                gain = Math.max(range[0], Math.min(range[1], gain));
                created.setBandLevel(b, (short)gain);
            }
            created.setEnabled(true);
            equalizer = created;
            Log.i("ValleLio", "AUDIO EQ active preset=" + soundPreset + " bands=" + bands + " session=" + sessionId);
        } catch (Exception e) {
            Log.w("ValleLio", "AUDIO EQ unsupported; using original", e);
            equalizer = null;
        }
        updateVolume();
    }

    void updateVolume() {
        if ((player != null || livePlayer != null) && prepared) {
            // 0.78 is about −2.2 dB, close to the largest preset boost of 200 mB. Ducking then
            // multiplies by 0.28, so equalizer plus duck gives about 0.22.
            float gain = equalizer != null ? 0.78f : 1f;
            if (ducked) gain *= 0.28f;
            try { if (livePlayer != null) livePlayer.setVolume(gain); else player.setVolume(gain, gain); } catch (Exception ignored) {}
        }
    }

    /**
     * Every state change goes through here: entering playing restarts polling at once, any other
     * state clears the track and title. The broadcast is limited to this package, and "stopped"
     * posts no notification.
     */
    void notifyState(String s){ state=s;currentState=s; main.removeCallbacks(metadataPoll); if("playing".equals(s)) main.post(metadataPoll); else { nowPlaying=null; mediaTitle="Radio Pilafi"; } updateMediaSession(); Intent i=new Intent(STATUS); i.setPackage(getPackageName()); i.putExtra("name",name); i.putExtra("status",state); sendBroadcast(i); if(!"stopped".equals(state)) updateNotification(); }
    /**
     * Loading, buffering and reconnecting all map to STATE_BUFFERING, while error and stopped map
     * to STATE_STOPPED; speed is 1 only while playing.
     */
    void updateMediaSession(){if(session==null)return; session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,mediaTitle).putBitmap(MediaMetadata.METADATA_KEY_ART,artwork).putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,artwork).putString(MediaMetadata.METADATA_KEY_ARTIST,"Radio Pilafi • Shqip").build()); int st=state.equals("playing")?PlaybackState.STATE_PLAYING:state.equals("paused")?PlaybackState.STATE_PAUSED:(state.equals("loading")||state.equals("buffering")||state.equals("reconnecting"))?PlaybackState.STATE_BUFFERING:PlaybackState.STATE_STOPPED; session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_STOP).setState(st,PlaybackState.PLAYBACK_POSITION_UNKNOWN,st==PlaybackState.STATE_PLAYING?1f:0f).build());}
    void updateNotification(){ if(!"stopped".equals(state)) ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,notification()); }
    /**
     * Separate request codes (10, 20, 21, 22) keep these pending intents distinct, so
     * FLAG_UPDATE_CURRENT does not overwrite one with another.
     */
    PendingIntent serviceAction(String action,int requestCode){return PendingIntent.getService(this,requestCode,new Intent(this,AudioService.class).setAction(action),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    PendingIntent openActivity(){return PendingIntent.getActivity(this,10,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    /**
     * getForegroundService lets the system start the service for PLAY, which then calls
     * startForeground.
     */
    PendingIntent playAction(){ return PendingIntent.getForegroundService(this,22,new Intent(this,AudioService.class).setAction(PLAY),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); }
    boolean activePlayback() { return state.equals("playing") || state.equals("loading") || state.equals("buffering") || state.equals("reconnecting"); }

    /**
     * Built from the current state and mediaTitle. Action 0 (play/pause) and action 1 (stop) match
     * setShowActionsInCompactView(0,1); when nothing is active, the play button sends a fresh
     * PLAY.
     */
    Notification notification(){
        PendingIntent open=openActivity();
        String status=state.equals("playing")?"In diretta / Drejtpërdrejt":state.equals("loading")?"Connessione / Duke u lidhur":state.equals("buffering")?"Buffering audio":state.equals("reconnecting")?"Riconnessione / Rilidhja":state.equals("paused")?"In pausa / Në pauzë":state.equals("error")?"Stream non disponibile":"Radio Pilafi";
        int icon=activePlayback()?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play;
        String playLabel=activePlayback()?"Pausa / Pauzë":"Play / Luaj";
        PendingIntent playPause=activePlayback()?serviceAction(TOGGLE,20):playAction();
        PendingIntent stop=serviceAction(STOP,21);
        Notification.MediaStyle style=new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1);
        return new Notification.Builder(this,CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mediaTitle)
                .setLargeIcon(artwork)
                .setContentText(status)
                .setContentIntent(open)
                .setOngoing(activePlayback())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setStyle(style)
                .addAction(new Notification.Action.Builder(icon,playLabel,playPause).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,"Stop",stop).build())
                .build();
    }

    /**
     * destroyed is set first so in-flight metadata results and retries bail out. All handler
     * messages, including the start timeout and expirePause, are removed. The static state ends as
     * paused or error when that was the last state, and as stopped otherwise.
     */
    @Override public void onDestroy() {
        destroyed = true;
        nowPlaying=null; metadataWorker.shutdownNow(); cancelReconnect(); cancelBufferWatchdog(); if(connectivity!=null&&networkCallback!=null){ try{connectivity.unregisterNetworkCallback(networkCallback);}catch(RuntimeException ignored){} networkCallback=null; } main.removeCallbacksAndMessages(null);
        generation++;releasePlayerOnly();releaseWifi();dropFocus();((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);if(noisyReceiver!=null){try{unregisterReceiver(noisyReceiver);}catch(Exception ignored){}noisyReceiver=null;}if(session!=null){session.setActive(false);session.release();session=null;} currentState=("paused".equals(state)||"error".equals(state))?state:"stopped"; super.onDestroy();
    }
    /**
     * Started-only service; returning null refuses binding.
     */
    @Override public IBinder onBind(Intent i){return null;}
}
