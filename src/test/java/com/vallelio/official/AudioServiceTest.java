/*
 * Robolectric tests that drive AudioService through its intents, its notification actions, its
 * media session callback, audio focus and the noisy broadcast, checking the static
 * AudioService.currentState after each step. Each test starts from "stopped" on a validated
 * network. deliver creates the service once per test and hands every later intent to that same
 * instance, and end destroys it. waitState runs the main looper in real time for work the service
 * does off the main thread, while idleFor moves the looper's clock so delayed callbacks, such as
 * reconnect backoff and the pause timeout, fire at once.
 */
package com.vallelio.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    Application app;
    ServiceController<AudioService> controller;
    /**
     * Incremented before each startCommand, so every delivery gets a new start id (1, 2, 3…) as
     * the system would give.
     */
    int startId;

    /**
     * currentState is static and outlives each test, so it is set back to "stopped" before the
     * next test reads it.
     */
    @Before public void reset() {
        AudioService.currentState = "stopped";
        app = RuntimeEnvironment.getApplication();
        network(true);
    }

    /**
     * A test that destroys the service itself sets controller to null, so this destroys only a
     * service still held.
     */
    @After public void end() { if (controller != null) controller.destroy(); }

    /**
     * Internet is always present and validated only on request, so network(false) is a connection
     * that is up but not yet usable.
     */
    static void network(boolean validated) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** As Android does: the service is created once, then each intent is delivered to it. */
    AudioService deliver(Intent intent) {
        // create runs only on the first delivery; withIntent then sets the intent that this
        // onStartCommand receives.
        if (controller == null) controller = Robolectric.buildService(AudioService.class, intent).create();
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    Intent action(String action) { return new Intent(app, AudioService.class).setAction(action); }

    /** Runs the main looper, without moving its clock, until the service reaches the state. */
    static void waitState(String state) {
        // Each pass sleeps 20 ms and then runs whatever the off-thread work has posted; after 15 s
        // it fails and names the state it was stuck in.
        for (long end = System.currentTimeMillis() + 15_000; !state.equals(AudioService.currentState); ) {
            assertTrue("still " + AudioService.currentState, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The clock moves by ms, so postDelayed work due within that span runs now without real
     * waiting.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The action is found by its shown title on notification 1202; the tests pass its
     * PendingIntent's saved intent to deliver rather than sending it.
     */
    Notification.Action notificationAction(String title) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1202);
        for (Notification.Action a : n.actions) if (a.title.toString().equals(title)) return a;
        throw new AssertionError("no action " + title);
    }

    /**
     * The first start comes from the screen's button: the activity starts the service and the test
     * hands that started intent to deliver. Pausing takes effect at once, while each resume needs
     * waitState because the stream is opened again.
     */
    @Test public void playPauseResumeAndStopFromTheScreenNotificationAndSession() {
        MainActivity a = MainActivityTest.launch().get();
        MainActivityTest.tap(a, "▶  Ascolta");
        AudioService s = deliver(shadowOf(app).getNextStartedService());
        waitState("playing");
        idleFor(1000);
        assertTrue(MainActivityTest.screen(a).toString(), MainActivityTest.screen(a).containsAll(java.util.List.of("In diretta", "Ⅱ  Pausa")));
        MainActivityTest.tap(a, "Ⅱ  Pausa");
        deliver(shadowOf(app).getNextStartedService());
        assertEquals("paused", AudioService.currentState);
        deliver(shadowOf(notificationAction("Play / Luaj").actionIntent).getSavedIntent());
        waitState("playing");
        // Robolectric routes no transport controls: the session's callback is called as the system would.
        MediaSession.Callback session = ReflectionHelpers.getField(ReflectionHelpers.getField(s.session, "mCallback"), "mCallback");
        session.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paused", AudioService.currentState);
        session.onPlay();
        waitState("playing");
        deliver(shadowOf(notificationAction("Stop").actionIntent).getSavedIntent());
        assertEquals("stopped", AudioService.currentState);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1202));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void whilePlayingTheScreenAndNotificationTakeTheServiceTitle() {
        MainActivity a = MainActivityTest.launch().get();
        AudioService s = deliver(action(AudioService.PLAY));
        waitState("playing");
        MainActivityTest.waitFor(() -> AudioService.nowPlaying != null && a.track == AudioService.nowPlaying);
        String title = AudioService.nowPlaying.title;
        assertTrue(MainActivityTest.screen(a).toString(), MainActivityTest.screen(a).contains(title));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1202);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Trace: a URL that is no audio stream fails, so retryCount is 1 and the state is
     * reconnecting. After 2000 ms the retry runs (loading) and fails again on port 1; the next
     * delay is longer, so 4999 ms still leaves it reconnecting and 1 ms more retries. The last URL
     * answers 404, which ends in error and stops the service instead of retrying.
     */
    @Test public void failedOrEndedStreamReconnectsWithBackoffAndHttp404EndsInError() {
        AudioService s = deliver(action(AudioService.PLAY));
        waitState("playing");
        s.stream = "https://www.radio-station.example/brano.json";
        s.startStream(false);
        waitState("reconnecting");
        assertEquals(1, s.retryCount);
        s.stream = "https://stream.example:1/live/stream.mp3";
        idleFor(2000);
        assertEquals("loading", AudioService.currentState);
        waitState("reconnecting");
        idleFor(4999);
        assertEquals("reconnecting", AudioService.currentState);
        s.stream = "https://stream.example/live/gone.mp3";
        idleFor(1);
        assertEquals("loading", AudioService.currentState);
        waitState("error");
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /**
     * With no validated network the service skips the attempt, going straight to reconnecting with
     * waitingForNetwork set, and plays once the network is validated and 500 ms have run.
     */
    @Test public void withoutValidatedNetworkItWaitsThenConnects() {
        network(false);
        AudioService s = deliver(action(AudioService.PLAY));
        assertEquals("reconnecting", AudioService.currentState);
        assertTrue(s.waitingForNetwork);
        network(true);
        idleFor(500);
        waitState("playing");
    }

    /**
     * Preset 7 is saved as 3 and -1 as 0, so the range is 0 to 3. A SOUND intent on its own stops
     * the service; controller is nulled so the next deliver creates a new one, which applies the
     * saved preset when playing. Preset 0 then removes the equalizer.
     */
    @Test public void soundPresetIsClampedSavedAndAppliedOncePlaying() {
        AudioService s = deliver(action(AudioService.SOUND).putExtra("preset", 7));
        assertEquals(3, app.getSharedPreferences("pilafi", 0).getInt("sound_preset", -1));
        assertTrue(shadowOf(s).isStoppedBySelf());
        controller.destroy();
        controller = null;
        s = deliver(action(AudioService.PLAY));
        waitState("playing");
        assertTrue(s.equalizer != null && s.equalizer.getEnabled());
        deliver(action(AudioService.SOUND).putExtra("preset", -1));
        assertEquals(0, app.getSharedPreferences("pilafi", 0).getInt("sound_preset", -1));
        assertNull(s.equalizer);
    }

    /**
     * Ducking only sets ducked, a transient loss pauses, and a gain unducks and resumes. After the
     * noisy broadcast pauses it, a gain no longer resumes, and five minutes of looper time in that
     * pause end in stopped.
     */
    @Test public void focusAndHeadsetUnplugPauseAndAUserPauseEndsAfterFiveMinutes() {
        AudioService s = deliver(action(AudioService.PLAY));
        waitState("playing");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The listener comes from the last focus request the service made, so the test can call it
        // as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(s.ducked);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", AudioService.currentState);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(s.ducked);
        waitState("playing");
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paused", AudioService.currentState);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idleFor(5 * 60 * 1000L);
        assertEquals("stopped", AudioService.currentState);
    }
}
