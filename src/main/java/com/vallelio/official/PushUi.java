/*
 * The notifications card on the main screen. attach adds it to the layout that MainActivity builds,
 * with MainActivity's helpers and colours, so it follows the IT/SQ switch like the other cards. Its
 * button asks Android for POST_NOTIFICATIONS under PushUi's own request code; onPermissionResult
 * takes only that code, and onResume shows the state again, since the user may change it in the
 * system settings meanwhile. The card's views are found again by their tags, because build makes a
 * new view tree on every language switch.
 */
package com.vallelio.official;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PushUi {
    static final int REQUEST = 4201;
    static final String STATE = "push_state", ASK = "push_ask";
    /**
     * Set by a denied result and cleared by a grant, so the card keeps saying that the request was
     * refused until the permission changes.
     */
    static boolean refused;

    private PushUi() {}

    static void attach(MainActivity a, LinearLayout root) {
        a.gap(root, 12); LinearLayout card = a.column(); card.setBackground(a.shape(MainActivity.PANEL, 18)); a.pad(card, 14); a.add(root, card);
        a.add(card, a.text(a.t("Notifiche", "Njoftimet"), 19, MainActivity.PAPER, true)); a.gap(card, 6);
        TextView state = a.text("", 14, MainActivity.PAPER, false); state.setTag(STATE); a.add(card, state); a.gap(card, 9);
        Button ask = a.button(a.t("Attiva le notifiche", "Aktivizo njoftimet"), MainActivity.ACCENT, MainActivity.INK); ask.setTag(ASK); a.add(card, ask);
        ask.setOnClickListener(v -> a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST));
        show(a, state, ask);
    }

    static void onResume(MainActivity a) {
        View decor = a.getWindow().getDecorView();
        show(a, decor.findViewWithTag(STATE), decor.findViewWithTag(ASK));
    }

    static void onPermissionResult(MainActivity a, int code, int[] results) {
        if (code != REQUEST) return;
        refused = results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED;
        onResume(a);
    }

    static void show(MainActivity a, TextView state, View ask) {
        if (state == null || ask == null) return;
        boolean granted = a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (granted) refused = false;
        state.setText(granted ? a.t("Notifiche attive: ti avvisiamo dalla radio.", "Njoftimet janë aktive: të njoftojmë nga radioja.")
                : refused ? a.t("Notifiche rifiutate. Puoi attivarle nelle impostazioni di Android.", "Njoftimet u refuzuan. Mund t’i aktivizosh te cilësimet e Android.")
                : a.t("Ricevi gli avvisi di Radio Pilafi.", "Merr njoftimet e Radio Pilafi."));
        ask.setVisibility(granted ? View.GONE : View.VISIBLE);
    }
}
