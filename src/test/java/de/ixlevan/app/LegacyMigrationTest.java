package de.ixlevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {
    MainActivity a;
    MainActivity.Bridge page;

    @Before
    public void setUp() {
        a = MainActivityTest.launch();
        page = MainActivityTest.page(a);
    }

    /** Der unsichtbare WebView der Übernahme (Index 0) liefert, was migrate.html liefern würde. */
    WebView hidden() { return (WebView) a.root.getChildAt(0); }

    void done(String json) throws Exception {
        Object bridge = shadowOf(hidden()).getJavascriptInterface("AeroMigrate");
        bridge.getClass().getMethod("done", String.class).invoke(bridge, json);
        ShadowLooper.idleMainLooper();
    }

    JSONObject answer() throws Exception {
        String js = shadowOf(a.web).getLastEvaluatedJavascript(), call = "ixlevanMigration(";
        assertTrue(js, js.startsWith(call));
        return new JSONObject(js.substring(call.length(), js.length() - 1));
    }

    @Test
    public void pageTakesOverOldData() throws Exception {
        AlertWorker.setToken(a, "abc");
        page.migrate();
        assertEquals(LegacyMigration.PAGE, shadowOf(hidden()).getLastLoadedUrl());
        done("{\"ls\":{\"a\":\"1\"}}");
        JSONObject ans = answer();
        assertEquals("ok", ans.getString("st"));
        assertEquals(1, ans.getInt("try"));
        JSONObject data = new JSONObject(ans.getString("data"));
        assertEquals("1", data.getJSONObject("ls").getString("a"));
        assertEquals("abc", data.getString("wt"));
        assertEquals(1, a.root.getChildCount());

        page.migrationDone();
        page.migrate();
        assertEquals("done", answer().getString("st"));
        assertEquals(1, a.root.getChildCount());           // kein WebView mehr
    }

    @Test
    public void emptyTriesRetryThenGiveUp() throws Exception {
        for (int i = 1; i <= 3; i++) {
            page.migrate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
            assertEquals(2, a.root.getChildCount());        // noch kein Zeitlimit
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(i < 3 ? "retry" : "gaveup", answer().getString("st"));
            assertEquals(i, answer().getInt("try"));
        }
        assertTrue(answer().getBoolean("gaveup"));
        page.migrate();
        assertEquals("done", answer().getString("st"));
        assertTrue(answer().getBoolean("gaveup"));
        assertEquals(1, a.root.getChildCount());

        // Ein Versuch ohne Abschluss (Prozess beendet) zählt auch: ab 3 wird aufgegeben.
        LegacyMigration.prefs(a).edit().clear().putInt(LegacyMigration.KEY_TRIES, 3).commit();
        page.migrate();
        assertEquals("gaveup", answer().getString("st"));
        assertEquals(1, a.root.getChildCount());
    }

    @Test
    public void whatCountsAsData() throws Exception {
        AlertWorker.setToken(a, "abc");
        page.migrate();
        done("{\"ls\":{\"ixlevan_token\":\"t\"}}");
        assertFalse(new JSONObject(answer().getString("data")).has("wt"));

        LegacyMigration.prefs(a).edit().clear().commit();
        AlertWorker.setToken(a, "ad2w_abc");
        page.migrate();
        done("{\"ls\":{}}");
        assertFalse(new JSONObject(answer().getString("data")).has("wt"));

        LegacyMigration.prefs(a).edit().clear().commit();
        page.migrate();
        done("{\"ls\":{\"a\":\"" + "x".repeat(4_000_000) + "\"}}");
        assertEquals("retry", answer().getString("st"));
    }

    @Test
    public void onlyOwnPageLoads() {
        page.migrate();
        WebViewClient client = shadowOf(hidden()).getWebViewClient();
        assertNull(client.shouldInterceptRequest(hidden(), request(LegacyMigration.PAGE)));
        assertEquals(403, client.shouldInterceptRequest(hidden(),
                request("file:///android_asset/www/other.js")).getStatusCode());
        assertTrue(client.shouldOverrideUrlLoading(hidden(), request("https://example.org/")));
    }

    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}
