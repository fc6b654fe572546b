package de.ixlevan.app;

import static org.robolectric.Shadows.shadowOf;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Startet die App unter Robolectric wie Android: erst der Provider, der WorkManager einrichtet,
 * dann MainActivity. mvn -B test -Dtest=Launch [-Dixlevan.server=http://127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Robolectric.setupContentProvider(InitializationProvider.class, "de.ixlevan.app.androidx-startup");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity läuft: " + shadowOf(a.web).getLastLoadedUrl()
                + ", Schnittstelle " + MainActivity.JS + ": " + shadowOf(a.web).getJavascriptInterface(MainActivity.JS));
    }
}
