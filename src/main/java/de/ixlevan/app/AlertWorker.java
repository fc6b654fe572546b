/*
 * Polls the server in the background for triggered alerts and posts each new one as a system
 * notification. setToken keeps the bearer token in private preferences and either schedules a
 * unique periodic job through schedule or cancels it once the token is cleared. WorkManager then
 * calls doWork, which reads the token, the "since" timestamp and the "seen" id set from the same
 * preferences, fetches up to 20 alerts and writes both markers back. notifyAlert formats a single
 * alert and posts it to the channel that ensureChannel creates on API 26 and later. The first run
 * after the markers are reset only records alerts and does not notify.
 */
package de.ixlevan.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alarme auf Android: jeder ausgelöste Alarm wird als Benachrichtigung
 * gezeigt - auch wenn die App geschlossen ist. Ein Hintergrund-Worker fragt
 * alle ~15 Minuten die ausgelösten Alarme ab und zeigt neue als
 * Android-Notification.
 */
public class AlertWorker extends Worker {
    /**
     * Channel id shared by ensureChannel and the notification builder, so both must use this same
     * value.
     */
    static final String CHANNEL = "ixlevan_alarme";
    /**
     * Unique work name; schedule and both cancel paths must use it, or a second poller could run
     * beside the first.
     */
    static final String WORK = "ixlevan_alert_poll";
    static final String PREFS = "ixlevan_alerts";
    static final String API_ADMIN = "/api/admin/alerts/triggered";
    /**
     * Endpoint used instead of API_ADMIN when the token starts with the prefix checked in doWork.
     */
    static final String API_AUTH = "/api/auth/alerts/triggered";

    /** Server-Adresse: Einstellung "ixlevan.server", sonst https://api.example. */
    static String server() { return System.getProperty("ixlevan.server", "https://api.example"); }

    public AlertWorker(Context c, WorkerParameters p) { super(c, p); }

    /** Plant die zyklische Prüfung (ab ~15 Min, mit Netz-Bedingung). */
    static void schedule(Context c) {
        // The job runs only while a network connection is available, and 15 minutes is the
        // shortest period WorkManager accepts for periodic work.
        Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                AlertWorker.class, 15, TimeUnit.MINUTES).setConstraints(cons).build();
        // KEEP means calling schedule again, for example on every login, leaves an already queued
        // job and its timing in place instead of replacing it.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Merkt das Token (nach Login an) bzw. löscht es (Logout) und plant/stoppt. */
    static void setToken(Context c, String token) { setToken(c, token, false); }

    /** @param background true = Hintergrundlogin: die Zeitpunkt-Merker bleiben
     *  erhalten. Sonst werden sie beim Tokenwechsel zurückgesetzt. */
    static void setToken(Context c, String token, boolean background) {
        SharedPreferences s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String old = s.getString("token", "");
        String neu = token == null ? "" : token;
        // An identical token, including clearing one that is already empty, returns before markers
        // or WorkManager are touched, so repeated calls change nothing.
        if (neu.equals(old)) return;                       // unverändert
        // Only a non-empty background token keeps since/seen, so alerts already shown are not
        // repeated; clearing the token resets the markers even when background is true.
        if (background && !neu.isEmpty()) {
            // Zeichen eintragen, Zeitpunkt-Merker bewusst stehenlassen
            s.edit().putString("token", neu).apply();
        } else {
            // Konto-/Sitzungswechsel (Nutzer-Login bzw. Logout): Merker
            // zurücksetzen.
            s.edit().putString("token", neu)
                    .remove("since").remove("seen").apply();
        }
        if (neu.isEmpty()) WorkManager.getInstance(c).cancelUniqueWork(WORK);
        else schedule(c);
    }

    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = s.getString("token", "");
        // Without a token the run counts as a success rather than a retry, so WorkManager does not
        // back off and run it again.
        if (token.isEmpty()) return Result.success();
        String since = s.getString("since", "");
        // since is empty only after a reset, which makes this run just seed the markers.
        boolean first = since.isEmpty();
        HttpURLConnection cn = null;
        try {
            // Alarm-API je Tokenart: "ad2w_"-Token über auth, sonst admin
            String base = server() + (token.startsWith("ad2w_") ? API_AUTH : API_ADMIN);
            // since is URL-encoded because it may contain a space, which URLEncoder turns into
            // "+".
            String url = base + "?limit=20"
                    + (first ? "" : "&since=" + URLEncoder.encode(since, "UTF-8"));
            cn = (HttpURLConnection) new URL(url).openConnection();
            cn.setConnectTimeout(15000); cn.setReadTimeout(20000);
            cn.setRequestProperty("Authorization", "Bearer " + token);
            cn.setRequestProperty("Accept", "application/json");
            int code = cn.getResponseCode();
            // A rejected token is treated like a logout: token and markers are cleared and the job
            // is cancelled, and success stops any retry.
            if (code == 401 || code == 403) { // Token ungültig -> aufgeben
                s.edit().putString("token", "").remove("since").remove("seen").apply();
                WorkManager.getInstance(c).cancelUniqueWork(WORK);
                return Result.success();
            }
            // Any other non-200 status retries with WorkManager's backoff and leaves the markers
            // unchanged.
            if (code != 200) return Result.retry();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(cn.getInputStream(), "UTF-8"))) {
                // Lines are joined without separators, which does not change the JSON because
                // newlines there are only whitespace.
                String ln; while ((ln = br.readLine()) != null) sb.append(ln);
            }
            JSONArray arr = new JSONArray(sb.toString()); // neueste zuerst
            // The stored set is copied before it is modified, since the instance returned by
            // getStringSet must not be changed.
            Set<String> seen = new HashSet<>(s.getStringSet("seen", new HashSet<>()));
            // Von alt nach neu verarbeiten, damit der Zeitstempel stimmt
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject a = arr.getJSONObject(i);
                String id = a.optString("id", "");
                String td = a.optString("triggered_date", "");
                // This is a plain string comparison, so with timestamps in one fixed format the
                // latest triggered_date wins whatever the array order.
                if (td.compareTo(since) > 0) since = td;      // Zeitstempel vorrücken
                // Entries without an id still advance since but are never shown; ids already in
                // seen are skipped.
                if (id.isEmpty() || seen.contains(id)) continue;
                seen.add(id);
                if (!first) notifyAlert(c, a);                 // beim 1. Lauf nur merken
            }
            // Past 200 ids the set is emptied entirely, so after 201 ids the next run starts with
            // none and only since limits repeats.
            if (seen.size() > 200) seen = new HashSet<>();     // kappen (Speicher)
            // Ohne Zeitstempel einen festen Startwert merken, damit der
            // nächste Lauf nicht wieder als erster gilt.
            if (since.isEmpty()) since = "2000-01-01 00:00";
            s.edit().putString("since", since).putStringSet("seen", seen).apply();
            return Result.success();
        } catch (Exception e) {
            // IO or JSON errors retry without saving the markers, so the next attempt fetches the
            // same window again.
            return Result.retry(); // Netz/Server zickt -> später erneut
        } finally {
            if (cn != null) cn.disconnect(); // Verbindung und Fehler-Stream freigeben
        }
    }

    private static void notifyAlert(Context ctx, JSONObject a) {
        // On API 33 and later without the notification permission the alert is skipped silently
        // but has already been added to seen.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        ensureChannel(ctx);
        String ticker = a.optString("ticker", "");
        String notes = a.optString("notes", "");
        int bar = notes.indexOf('|');
        String head = (bar >= 0 ? notes.substring(0, bar) : notes).trim();
        // The headline is the notes text before the first "|": "Breakout | details" gives
        // "Breakout".
        if (head.isEmpty()) head = "Alarm ausgelöst";
        double tp = a.optDouble("trigger_price", 0);
        // German grouping turns 1234.5 into "1.234,50"; a missing or zero price adds nothing.
        if (tp > 0) head += String.format(Locale.GERMANY, " · Marke %,.2f", tp);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent;
        // CLEAR_TOP brings an existing MainActivity forward.
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("IxleVan-Alarm: " + ticker)
                .setContentText(head)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(head))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open);
        try {
            // The id is the hash of ticker plus alert id, so posting the same alert again replaces
            // its notification; a SecurityException from a revoked permission is swallowed.
            NotificationManagerCompat.from(ctx).notify((ticker + a.optString("id","")).hashCode(), b.build());
        } catch (SecurityException ignore) {}
    }

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The channel is created only if it is missing; on later runs the existing channel is
            // reused as it is.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Alarme",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Ausgelöste Kurs- und Signal-Alarme");
                nm.createNotificationChannel(ch);
            }
        }
    }
}
