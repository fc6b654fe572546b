package de.ixlevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** WorkManager hält statischen Zustand: in jedem Test neu einrichten. */
    static void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    static MainActivity launch() {
        initWorkManager();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.Bridge page(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface(MainActivity.JS);
    }

    @Test
    public void startLoadsPageAndPageReachesAlerts() throws Exception {
        MainActivity a = launch();
        assertEquals("https://api.example/", shadowOf(a.web).getLastLoadedUrl());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        page(a).setAlertToken("tok", false);
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(a)
                .getWorkInfosForUniqueWork(AlertWorker.WORK).get().get(0).getState());
    }
}
