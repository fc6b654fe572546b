package de.ixlevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alarme gegen stubs/AlertServer.java, gestartet mit dem Befehl aus dem README. */
@RunWith(RobolectricTestRunner.class)
public class AlertWorkerTest {
    static final String A1 = "1\tAAA\tAlt\t10\t2026-12-01 10:00";
    static final String A2 = "2\tBBB\tAlt\t20\t2026-12-02 10:00";
    static final String A3 = "3\tCCC\tBreakout|Details\t1234.5\t2026-12-03 10:00";
    static Process server;
    static Path alerts;
    static String base;
    Application app;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        alerts = Files.createTempFile("alerts", ".tsv");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/AlertServer.java", "0", alerts.toString(), "tok", "ad2w_x")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        do line = out.readLine(); while (!line.contains("http"));   // "AlertServer on http://..."
        base = line.substring(line.indexOf("http"));
    }

    @AfterClass
    public static void stopServer() { server.destroy(); }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivityTest.initWorkManager();
        System.setProperty("ixlevan.server", base);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = app.getSharedPreferences(AlertWorker.PREFS, Context.MODE_PRIVATE);
        alerts(A1, A2);
    }

    static void alerts(String... lines) throws Exception { Files.write(alerts, List.of(lines)); }

    ListenableWorker.Result run() { return TestListenableWorkerBuilder.from(app, AlertWorker.class).build().doWork(); }

    List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    WorkInfo work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(AlertWorker.WORK).get().get(0);
    }

    @Test
    public void signInPollsAndNotifiesNewAlerts() throws Exception {
        MainActivity.Bridge page = MainActivityTest.page(MainActivityTest.launch());
        page.setAlertToken("tok", false);
        WorkInfo w = work();
        assertEquals(NetworkType.CONNECTED, w.getConstraints().getRequiredNetworkType());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(w.getId());
        assertEquals(0, posted().size());                 // 1. Lauf merkt nur
        assertEquals("2026-12-02 10:00", prefs.getString("since", ""));

        alerts(A1, A2, A3);
        driver.setPeriodDelayMet(w.getId());
        driver.setAllConstraintsMet(w.getId());
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals(AlertWorker.CHANNEL, n.getChannelId());
        assertEquals("IxleVan-Alarm: CCC", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Breakout · Marke 1.234,50", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        page.setAlertToken("", false);
        assertEquals(WorkInfo.State.CANCELLED, work().getState());
    }

    @Test
    public void tokenKindPicksPathAndRejectedTokenSignsOut() throws Exception {
        prefs.edit().putString("token", "ad2w_x").commit();  // nur über den auth-Pfad gültig
        assertEquals(ListenableWorker.Result.success(), run());
        assertEquals("ad2w_x", prefs.getString("token", ""));
        assertEquals("2026-12-02 10:00", prefs.getString("since", ""));

        AlertWorker.setToken(app, "abgelaufen");
        assertEquals(ListenableWorker.Result.success(), run());
        assertEquals("", prefs.getString("token", null));
        assertEquals(WorkInfo.State.CANCELLED, work().getState());
    }

    @Test
    public void otherFailureRetriesAndKeepsMarks() throws Exception {
        prefs.edit().putString("token", "tok").putString("since", "2026-01-01 00:00")
                .putStringSet("seen", Set.of("9")).commit();
        System.setProperty("ixlevan.server", base + "/nix");   // 404
        assertEquals(ListenableWorker.Result.retry(), run());
        System.setProperty("ixlevan.server", "http://127.0.0.1:1"); // keine Verbindung
        assertEquals(ListenableWorker.Result.retry(), run());
        assertEquals("2026-01-01 00:00", prefs.getString("since", ""));
        assertEquals(Set.of("9"), prefs.getStringSet("seen", null));
    }

    @Test
    public void seenAlertsAndMissingPermissionPostNothing() throws Exception {
        prefs.edit().putString("token", "tok").putString("since", "2000-01-01 00:00")
                .putStringSet("seen", Set.of("1")).commit();
        run();
        assertEquals(1, posted().size());                   // nur Alarm 2
        assertEquals("IxleVan-Alarm: BBB", posted().get(0).extras.getString(Notification.EXTRA_TITLE));

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alerts(A1, A2, A3);
        run();
        assertEquals(1, posted().size());
        assertTrue(prefs.getStringSet("seen", null).contains("3"));
    }

    @Test
    public void backgroundSignInKeepsMarks() {
        prefs.edit().putString("token", "alt").putString("since", "2026-01-01 00:00").commit();
        AlertWorker.setToken(app, "neu", true);
        assertEquals("2026-01-01 00:00", prefs.getString("since", ""));
        AlertWorker.setToken(app, "anderer", false);
        assertEquals("", prefs.getString("since", ""));
    }
}
