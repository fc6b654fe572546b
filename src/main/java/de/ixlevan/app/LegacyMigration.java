package de.ixlevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

/**
 * 2.0.x-Übernahme: lädt migrate.html in einem unsichtbaren WebView, nimmt das von der Seite
 * gelieferte JSON über die Schnittstelle "AeroMigrate" entgegen und liefert es zur Übernahme.
 */
final class LegacyMigration {

    static final String KEY_DONE = "ls_mig_v1";

    private static final String TAG = "IxleVan";

    // Private Prefs mit Versuchszähler und "aufgegeben"-Flag.
    static final String PREFS = "ixlevan_app";
    static final String KEY_TRIES = "ls_mig_tries";
    static final String KEY_GAVEUP = "ls_mig_gaveup";
    static final int MAX_TRIES = 3;

    static final String PAGE = "file:///android_asset/www/migrate.html";
    private static final long TIMEOUT_MS = 8000;

    // Status für den JS-Host.
    static final String ST_OK = "ok";        // Daten geliefert
    static final String ST_DONE = "done";    // bereits erledigt (keine Aufnahme von Daten)
    static final String ST_RETRY = "retry";  // keine Daten, nächster Aufruf darf erneut
    static final String ST_GAVEUP = "gaveup";// 3× ausgeschöpft, endgültig "erledigt"

    interface Done { void run(String answerJson); }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isDone(Context c) {
        return prefs(c).getBoolean(KEY_DONE, false);
    }

    static void markDone(Context c) {
        prefs(c).edit().putBoolean(KEY_DONE, true).apply();
    }

    /**
     * Erhöht den Versuchszähler VOR dem Start des WebView-Versuchs und persistiert ihn sofort.
     * Harte Grenze: ab MAX_TRIES nie mehr versuchen → gibt -1 zurück (Caller löst "aufgegeben" aus).
     */
    static int beginAttempt(SharedPreferences p) {
        int tries = p.getInt(KEY_TRIES, 0);
        // Reached only when an earlier attempt with tries == MAX_TRIES ended without failAttempt,
        // for example because the process died mid-load.
        if (tries >= MAX_TRIES) {
            giveUp(p, tries, "kein Abschluss");
            return -1;
        }
        int next = tries + 1;
        // commit() rather than apply(), so the count is on disk before the WebView starts. Over
        // the starts it goes 0→1, 1→2, 2→3.
        p.edit().putInt(KEY_TRIES, next).commit();
        return next;
    }

    /**
     * Ein Versuch ist ohne Daten ausgegangen (Fehler/Timeout). Bei 3 Versuchen wird endgültig
     * "erledigt" gesetzt, sonst bleibt der Zähler stehen.
     */
    static boolean failAttempt(SharedPreferences p, int tries, String why) {
        // Here tries is the value beginAttempt returned, from 1 to MAX_TRIES. The third empty
        // attempt gives up at once instead of on the next start.
        if (tries >= MAX_TRIES) {
            giveUp(p, tries, why);
            return true;
        }
        Log.w(TAG, "Übernahme 2.0.x: Versuch " + tries + "/" + MAX_TRIES
                + " ohne Daten (" + why + ") – nächster App-Start versucht es erneut");
        return false;
    }

    static void giveUp(SharedPreferences p, int tries, String why) {
        p.edit().putBoolean(KEY_DONE, true).putBoolean(KEY_GAVEUP, true).commit();
        Log.w(TAG, "Übernahme 2.0.x: nach " + tries + " erfolglosen Versuchen aufgegeben ("
                + why + ")");
    }

    /** Kanonische Antwort an die Seite: Status + Versuchszusammenfassung + "letzter Versuch"-Flag. */
    static String answer(String st, int tries, String data, boolean gaveup) {
        try {
            JSONObject o = new JSONObject();
            o.put("st", st);
            o.put("try", tries);
            o.put("max", MAX_TRIES);
            o.put("last", tries >= MAX_TRIES);
            o.put("gaveup", gaveup);
            if (data != null) o.put("data", data);
            return o.toString();
        } catch (Exception e) {
            // If building the answer fails, cb receives null.
            return null;
        }
    }

    /**
     * Ist die Übernahme schon erfolgt, kommt ein Abschluss-Signal ohne Daten; sonst bis zu
     * 3 Versuche mit Zählerpersistenz. Daten → ST_OK, keine Daten / Fehler / Timeout → ST_RETRY,
     * beim letzten Versuch ST_GAVEUP.
     */
    static void run(Activity act, ViewGroup root, Done cb) {
        SharedPreferences p = prefs(act);
        // Once done, whether by success or by giving up, every call answers ST_DONE with the
        // stored count and creates no WebView.
        if (p.getBoolean(KEY_DONE, false)) {
            cb.run(answer(ST_DONE, p.getInt(KEY_TRIES, 0), null, p.getBoolean(KEY_GAVEUP, false)));
            return;
        }

        // Versuch zählen, BEVOR der WebView startet – ein Absturz mitten im
        // Lesen darf keine endlose Wiederholung auslösen.
        int tries = beginAttempt(p);
        if (tries < 0) {
            cb.run(answer(ST_GAVEUP, MAX_TRIES, null, true));
            return;
        }

        Handler ui = new Handler(Looper.getMainLooper());
        WebView wv = new WebView(act);
        // Single-element arrays let the lambdas and the bridge object share mutable state. done()
        // posts to the main looper before touching them.
        boolean[] finished = {false};
        Runnable[] fin = new Runnable[1];
        String[] payload = {null};
        String[] why = {"Zeitlimit"};

        // fin can be fired by the timeout, by done() or after a load error, and the finished flag
        // makes every later call a no-op. Removing the pending timeout stops it from firing after
        // done().
        fin[0] = () -> {
            if (finished[0]) return;
            finished[0] = true;
            ui.removeCallbacks(fin[0]);
            try { root.removeView(wv); } catch (Exception ignored) {}
            // Errors are swallowed so the callback below is always reached.
            try {
                wv.stopLoading();
                wv.removeJavascriptInterface("AeroMigrate");
                WebSettings s = wv.getSettings();
                s.setAllowFileAccess(false);
                s.setJavaScriptEnabled(false);
                s.setBlockNetworkLoads(true);
                wv.destroy();
            } catch (Exception ignored) {}
            String data = withWorkerToken(act, payload[0]);
            if (data != null) {
                cb.run(answer(ST_OK, tries, data, false));
            } else {
                boolean gaveup = failAttempt(p, tries, why[0]);
                // gaveup=true → endgültig aufgegeben. Sonst "retry".
                cb.run(answer(gaveup ? ST_GAVEUP : ST_RETRY, tries, null, gaveup));
            }
        };

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true); // localStorage
        // Kein Dateizugriff, kein Netz; Anfragen außer migrate.html selbst werden abgewiesen.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setBlockNetworkLoads(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Only the exact asset URL passes. Every other request, including other assets,
                // gets an empty 403.
                if (u != null && PAGE.equals(u.toString())) return null; // eigene Seite normal
                return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                        null, new ByteArrayInputStream(new byte[0]));
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true cancels every navigation, so the page cannot leave migrate.html.
                return true; // keine Navigationen zulassen
            }
        });
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void done(String json) {
                ui.post(() -> {
                    String data = json;
                    if (finished[0]) return;
                    // A payload over 4,000,000 chars is treated as no data and counts as a failed
                    // attempt.
                    if (data == null || data.length() > 4_000_000) data = null;
                    payload[0] = data;
                    if (data == null) why[0] = "Fehler (leer/zu groß)";
                    fin[0].run();
                });
            }
        }, "AeroMigrate");

        try {
            // The 1×1 view at index 0 sits behind the other children, and alpha 0 makes it
            // invisible while it stays attached.
            root.addView(wv, 0, new FrameLayout.LayoutParams(1, 1));
            wv.setAlpha(0f);
        } catch (Exception ignored) {}

        // The timeout is armed before loadUrl. A page that never calls done() still finishes after
        // 8 s with "Zeitlimit" as the reason.
        ui.postDelayed(fin[0], TIMEOUT_MS);
        try {
            wv.loadUrl(PAGE);
        } catch (Exception ignored) {
            why[0] = "Fehler beim Laden";
            // This is posted rather than run directly, so cb is never called from inside run().
            ui.post(fin[0]);
        }
    }

    // Fehlt im Altbestand "ixlevan_token", wird ein vorhandenes Alerts-Token ohne "ad2w_"-Präfix
    // als "wt" mitgegeben.
    private static String withWorkerToken(Context c, String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            JSONObject ls = o.optJSONObject("ls");
            String tok = ls != null ? ls.optString("ixlevan_token", "") : "";
            if (tok.isEmpty()) {
                String plain = c.getSharedPreferences(AlertWorker.PREFS, Context.MODE_PRIVATE)
                        .getString("token", "");
                // A token that already has the "ad2w_" prefix is not passed on as "wt".
                if (plain != null && !plain.isEmpty() && !plain.startsWith("ad2w_")) {
                    o.put("wt", plain);
                }
            }
            return o.toString();
        } catch (Exception e) {
            // JSON that cannot be parsed is returned unchanged and still counts as data.
            return json;
        }
    }

    private LegacyMigration() {}
}
