/*
 * The start: runs the app here with Robolectric doing Android's part, as the tests set it up (see
 * README). It opens MainActivity from the launcher, keeps the main looper running in real time on a
 * validated network, creates the activities and the service that the app starts and delivers each
 * intent to them, and answers the app's permission request as the user says. It reads one action a
 * line from standard input:
 *   tap LABEL | type TEXT | pick LABEL | wait SECONDS | notify ACTION | allow | deny | back | quit
 * and after each action, and whenever the screen changes during a wait, prints the screen in front
 * and the notifications. It is no test: surefire does not run it.
 */
package com.vallelio.official;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String END = "\u0000end";
    final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    ServiceController<AudioService> service;
    ShadowActivity.PermissionsRequest asked, answered;
    Application app;
    int startId;
    String shown = "";
    boolean printed;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioServiceTest.network(true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {}
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        // Android's clock runs in real time, also while the main thread is busy (a worker's reply is
        // stamped with the time it came); the main looper runs what is due each time host() runs.
        Thread clock = new Thread(() -> {
            for (long last = System.nanoTime(), now; ; last = now) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return; }
                now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            }
        });
        clock.setDaemon(true);
        clock.start();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print();
        for (String line; !screens.isEmpty(); ) {
            line = lines.poll(50, TimeUnit.MILLISECONDS);
            host();
            if (line == null || line.isBlank()) continue;
            if (line.equals(END) || line.trim().equals("quit")) break;
            System.out.println("> " + line.trim());
            printed = false;
            try { act(line.trim()); } catch (RuntimeException e) { System.out.println("! " + e.getMessage()); }
            if (!screens.isEmpty() && !printed) print();
        }
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        if (service != null) service.destroy();
    }

    void act(String line) throws Exception {
        String word = line.split(" ", 2)[0], rest = line.substring(word.length()).trim();
        Activity front = screens.peek().get();
        switch (word) {
            case "tap": find(front.getWindow().getDecorView(), Button.class, rest).performClick(); break;
            case "type": find(front.getWindow().getDecorView(), EditText.class, null).setText(rest); break;
            case "pick": {
                Spinner picker = find(front.getWindow().getDecorView(), Spinner.class, null);
                for (int i = 0; i < picker.getCount(); i++) if (rest.equals(String.valueOf(picker.getItemAtPosition(i)))) picker.setSelection(i);
                break;
            }
            case "wait":
                for (long end = System.nanoTime() + (long) (Double.parseDouble(rest) * 1e9); System.nanoTime() < end && !screens.isEmpty(); ) {
                    Thread.sleep(50);
                    host();
                    if (!screens.isEmpty() && !snapshot().equals(shown)) print();
                }
                return;
            case "notify":
                for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
                    if (n.getNotification().actions != null) for (Notification.Action a : n.getNotification().actions)
                        if (a.title.toString().equals(rest)) { a.actionIntent.send(); host(); return; }
                throw new IllegalArgumentException("no notification action " + rest);
            case "allow": case "deny": {
                if (asked == null || asked == answered) throw new IllegalStateException("nothing was asked");
                answered = asked;
                if (word.equals("allow")) shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, word.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                front.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                break;
            }
            case "back":
                front.onBackPressed();
                if (!front.isFinishing()) front.finish();
                break;
            default: throw new IllegalArgumentException("unknown action " + word);
        }
        host();
    }

    /** Android's part: the main looper, the started activities and service, finished screens. */
    void host() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null) open(intent); // the permission prompt is answered below
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(AudioService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        if (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) screens.peek().restart().resume();
        }
        if (!screens.isEmpty()) {
            ShadowActivity.PermissionsRequest last = shadowOf(screens.peek().get()).getLastRequestedPermission();
            if (last != null && last != asked) { asked = last; System.out.println("Android asks to allow " + String.join(", ", asked.requestedPermissions) + ": answer allow or deny"); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!screens.isEmpty()) screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && view.isShown() && (label == null || label.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup && !(view instanceof Spinner)) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        if (view == screens.peek().get().getWindow().getDecorView()) throw new IllegalArgumentException("no " + type.getSimpleName() + (label == null ? "" : " " + label) + " on the screen");
        return null;
    }

    String snapshot() {
        StringBuilder out = new StringBuilder("== " + screens.peek().get().getClass().getSimpleName() + " ==\n");
        describe(screens.peek().get().getWindow().getDecorView(), out);
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification note = n.getNotification();
            out.append("-- notification: ").append(note.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(note.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (note.actions != null) for (Notification.Action a : note.actions) out.append(" [").append(a.title).append("]");
            out.append('\n');
        }
        return out.toString();
    }

    void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            Spinner picker = (Spinner) view;
            out.append("picker:");
            for (int i = 0; i < picker.getCount(); i++) out.append(i == picker.getSelectedItemPosition() ? " *" : "  ").append(picker.getItemAtPosition(i));
            out.append('\n');
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("field: ").append(field.getText().length() > 0 ? field.getText() : "(" + field.getHint() + ")").append('\n');
        } else if (view instanceof Button) {
            out.append('[').append(((Button) view).getText()).append(']').append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }

    void print() {
        shown = snapshot();
        printed = true;
        System.out.print(shown);
        System.out.flush();
    }
}
