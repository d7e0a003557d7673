/*
 * Robolectric tests of MainActivity that read its screen as text. launch builds the activity from
 * the launcher intent, screen flattens the decor view into the texts of visible views, and tap
 * finds a button by its label, clicks it and runs the main looper. AudioServiceTest and
 * NoraActivityTest call these static helpers too. reset puts back the static AudioService state
 * and PushUi.refused, which would otherwise carry over between tests run in one process.
 */
package com.vallelio.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void reset() {
        AudioService.currentState = "stopped";
        PushUi.refused = false;
    }

    /**
     * The launcher intent is resolved from the package, so this also checks that MainActivity is
     * the launch target; setup brings the activity up to resumed.
     */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * A view that is not VISIBLE is skipped with all its children, even visible ones; the root
     * itself is read whatever its visibility. So the notifications button, set to GONE once
     * granted, drops out of the list.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) out.addAll(texts(child));
        }
        return out;
    }

    static List<String> screen(android.app.Activity a) { return texts(a.getWindow().getDecorView()); }

    /**
     * This search ignores visibility and returns the first match in depth order; tap then asserts
     * isShown and isEnabled, so a hidden or disabled match fails instead of being clicked.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(android.app.Activity a, String label) {
        Button b = button(a.getWindow().getDecorView(), label);
        // The failure message carries the whole screen text, to show what was there instead.
        assertTrue("no button " + label + " in " + screen(a), b != null && b.isShown() && b.isEnabled());
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in real time until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) {
        // Each pass sleeps 20 ms and also moves the looper's clock 20 ms, so both off-thread
        // replies and delayed callbacks get to run.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /**
     * The first launch shows the Italian texts.
     */
    @Test public void launcherOpensTheMainScreen() {
        MainActivity a = launch().get();
        List<String> s = screen(a);
        assertTrue(s.toString(), s.containsAll(List.of("Radio Pilafi", "SQ", "La tua radio albanese", "▶  Ascolta",
                "Pronto per l’ascolto", "IN ONDA", "Nora", "Parla con Nora", "Notifiche", "Attiva le notifiche")));
    }

    /**
     * The second launch is a new activity that comes up in Albanian, so the choice outlives the
     * activity; the chat intent carries sq=true for the chosen language.
     */
    @Test public void languageSwitchFlipsTextsAndIsKept() {
        MainActivity a = launch().get();
        tap(a, "SQ");
        assertTrue(screen(a).toString(), screen(a).containsAll(List.of("IT", "▶  Dëgjo", "Bisedo me Norën", "Aktivizo njoftimet")));
        MainActivity again = launch().get();
        assertTrue(screen(again).contains("Radioja jote shqiptare"));
        tap(again, "Bisedo me Norën");
        Intent nora = shadowOf(again).getNextStartedActivity();
        assertEquals(NoraActivity.class.getName(), nora.getComponent().getClassName());
        assertTrue(nora.getBooleanExtra("sq", false));
    }

    /**
     * The remaining time must read as minutes, a colon and two second digits, e.g. "3:07"; minutes
     * may have any number of digits.
     */
    @Test public void nowPlayingComesFromTheFeed() {
        MainActivity a = launch().get();
        waitFor(() -> a.track != null);
        waitFor(() -> !screen(a).contains("In attesa del titolo…"));
        assertTrue(screen(a).toString(), screen(a).contains("Tempo rimanente") && a.remaining.getText().toString().matches("\\d+:\\d\\d"));
    }

    /**
     * The request code is read from the recorded request. A denial shows the refused text; a
     * result with another code and empty arrays is ignored, so that text stays. The grant needs
     * both grantPermissions and the result, because show reads checkSelfPermission and not the
     * result array.
     */
    @Test public void notificationsCardAsksAndShowsTheAnswer() {
        MainActivity a = launch().get();
        tap(a, "Attiva le notifiche");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen(a).toString(), screen(a).contains("Notifiche rifiutate. Puoi attivarle nelle impostazioni di Android."));
        a.onRequestPermissionsResult(code + 1, new String[0], new int[0]);
        assertTrue(screen(a).contains("Notifiche rifiutate. Puoi attivarle nelle impostazioni di Android."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen(a).contains("Notifiche attive: ti avvisiamo dalla radio."));
        assertTrue(!screen(a).contains("Attiva le notifiche"));
    }

    /**
     * No permission result arrives here: resuming alone must read the granted permission and
     * update the card.
     */
    @Test public void grantMadeInSettingsShowsOnResume() {
        ActivityController<MainActivity> c = launch();
        c.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        c.resume();
        assertTrue(screen(c.get()).contains("Notifiche attive: ti avvisiamo dalla radio."));
    }
}
