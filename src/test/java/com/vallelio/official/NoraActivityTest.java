/*
 * Robolectric tests of NoraActivity talking to its chat server over HTTPS. open and send wait
 * until busy clears, so each assertion sees the finished exchange. A failing network is made by
 * replacing the default HTTPS socket factory with one that rejects every server certificate;
 * reconnect puts the saved factory back, both after each test and when a test calls it midway. The
 * tests read the activity's fields directly: opened, cookie, threads, active, pending, field,
 * picker, messages and status.
 */
package com.vallelio.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.vallelio.official.MainActivityTest.screen;
import static com.vallelio.official.MainActivityTest.tap;
import static com.vallelio.official.MainActivityTest.waitFor;

import android.content.Intent;
import android.view.View;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoraActivityTest {
    /**
     * Captured when the class loads, before any test replaces it, so reconnect can restore it.
     */
    static final SSLSocketFactory TRUSTED = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After public void reconnect() { HttpsURLConnection.setDefaultSSLSocketFactory(TRUSTED); }

    /** The chat server's certificate is refused, so every request fails as on a broken network. */
    static void breakNetwork() throws Exception {
        // Null key managers and random source leave the defaults; only the server check differs,
        // and it always throws.
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("refused"); }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
    }

    /**
     * Waiting for busy to clear means the first load has finished or failed before the test looks
     * at the screen.
     */
    static NoraActivity open() {
        NoraActivity a = Robolectric.buildActivity(NoraActivity.class, new Intent(RuntimeEnvironment.getApplication(), NoraActivity.class)).setup().get();
        waitFor(() -> !a.busy);
        return a;
    }

    /**
     * The text is set on the field directly and sent through the same button a user taps.
     */
    static void send(NoraActivity a, String text) {
        a.field.setText(text);
        tap(a, "Invia");
        waitFor(() -> !a.busy);
    }

    /**
     * The first open fails and offers retry; after reconnecting, retrying opens the chat with a
     * cookie of nora_web= and 64 hex digits. Two messages in two threads are then sent. A new
     * activity gets the same cookie, both threads and the same active thread, and shows only that
     * thread's message.
     */
    @Test public void panelKeepsTheCookieAndGroupsTheHistoryIntoThreads() throws Exception {
        breakNetwork();
        NoraActivity failed = open();
        assertTrue(screen(failed).toString(), screen(failed).containsAll(List.of("Chat non disponibile", "Riprova")));
        reconnect();
        tap(failed, "Riprova");
        waitFor(() -> failed.opened);
        String cookie = failed.cookie;
        assertTrue(cookie.matches("nora_web=[a-f0-9]{64}"));
        send(failed, "Dritë e largët");
        tap(failed, "Nuova richiesta");
        send(failed, "Lule bore");
        NoraActivity again = open();
        assertEquals(cookie, again.cookie);
        assertEquals(2, again.threads.size());
        assertEquals(failed.active, again.active);
        assertTrue(screen(again).toString(), screen(again).contains("Lule bore") && !screen(again).contains("Dritë e largët"));
    }

    /**
     * A blank message is not sent, so pending stays null. A failed send keeps the text in the
     * field and the message as pending with its id; sending again confirms that same id as the
     * thread's last turn. Four more sends then bring the suspension notice.
     */
    @Test public void sendShowsTheReplyAndKeepsAnUnconfirmedMessage() throws Exception {
        NoraActivity a = open();
        send(a, "   ");
        assertNull(a.pending);
        send(a, "Dritë e largët");
        assertTrue(screen(a).toString(), screen(a).contains("Perfetto! «Dritë e largët — Ardit Kodra» è in coda."));
        assertEquals("", a.field.getText().toString());
        breakNetwork();
        send(a, "Lule bore");
        assertTrue(screen(a).contains("Invio non confermato. Il messaggio è ancora qui."));
        assertEquals("Lule bore", a.field.getText().toString());
        String id = a.pending.getString("id");
        reconnect();
        tap(a, "Invia");
        waitFor(() -> !a.busy);
        List<org.json.JSONObject> turns = a.threads.get(a.active);
        assertEquals(id, turns.get(turns.size() - 1).getString("id"));
        for (int i = 0; i < 4; i++) send(a, "canzone numero " + i);
        assertTrue(screen(a).toString(), screen(a).contains("Accesso a Nora temporaneamente sospeso."));
    }

    /**
     * Index 0 of the picker is the first thread, so choosing it shows the first message and hides
     * the second.
     */
    @Test public void newRequestOpensAThreadAndThePickerSwitchesBack() {
        NoraActivity a = open();
        send(a, "Dritë e largët");
        tap(a, "Nuova richiesta");
        assertTrue(screen(a).contains("Ciao, sono Nora. Cosa vuoi ascoltare? Puoi scrivermi anche una dedica o un saluto."));
        send(a, "Lule bore");
        assertEquals(2, a.threads.size());
        a.picker.setSelection(0);
        waitFor(() -> MainActivityTest.texts(a.messages).contains("Dritë e largët"));
        assertTrue(!MainActivityTest.texts(a.messages).contains("Lule bore"));
    }

    /**
     * The version button puts its number, 2, in the field; sending it queues that version and
     * removes the other choices.
     */
    @Test public void versionButtonsFillTheFieldWithTheirNumber() {
        NoraActivity a = open();
        send(a, "Nata pa yje");
        tap(a, "Scegli 2 · Nata pa yje — Duo Shkodra");
        assertEquals("2", a.field.getText().toString());
        send(a, a.field.getText().toString());
        assertTrue(screen(a).toString(), screen(a).contains("Perfetto! «Nata pa yje — Duo Shkodra» è in coda."));
        assertTrue(!screen(a).contains("Scegli 1 · Nata pa yje — Besa Hoxha"));
    }

    /**
     * The status shows the server's reply for the pending search, then a fixed text when the
     * request fails.
     */
    @Test public void statusCheckShowsTheReplyOrThatItIsUnavailable() throws Exception {
        NoraActivity a = open();
        send(a, "una canzone che non esiste");
        tap(a, "Aggiorna stato");
        waitFor(() -> !a.busy);
        assertEquals("Stiamo ancora cercando «una canzone che non esiste».", a.status.getText().toString());
        breakNetwork();
        tap(a, "Aggiorna stato");
        waitFor(() -> !a.busy);
        assertEquals("Stato non disponibile", a.status.getText().toString());
    }
}
