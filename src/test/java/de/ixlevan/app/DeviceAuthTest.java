package de.ixlevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {
    MainActivity a;
    MainActivity.Bridge page;

    @Before
    public void setUp() {
        a = MainActivityTest.launch();
        page = MainActivityTest.page(a);
    }

    String reply() {
        ShadowLooper.idleMainLooper();
        return shadowOf(a.web).getLastEvaluatedJavascript();
    }

    void secure() { shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true); }

    @Test
    public void pageConfirmsDeviceLock() {
        assertFalse(page.isSecure());
        page.confirm("Titel", "", "");
        assertEquals("ixlevanAuth(false,\"no_lock\")", reply());

        secure();
        assertTrue(page.isSecure());
        page.confirm("Titel", "Untertitel", "Grund");
        BiometricPrompt p = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Titel", p.getTitle());
        assertEquals("Untertitel", p.getSubtitle());
        assertEquals("Grund", p.getDescription());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("ixlevanAuth(true,\"\")", reply());
    }

    @Test
    public void errorsMapToCodesAndReportOnce() throws Exception {
        secure();
        int[] errors = {BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT};
        String[] codes = {"cancel", "no_lock", "error"};
        for (int i = 0; i < errors.length; i++) {
            page.confirm("Titel", "", "");
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(errors[i], "x");
            assertEquals("ixlevanAuth(false,\"" + codes[i] + "\")", reply());
        }
        // Eine späte zweite Meldung derselben Sitzung wird verworfen.
        page.confirm("Titel", "", "");
        Field session = ShadowBiometricPrompt.class.getDeclaredField("currentAuthenticateSession");
        session.setAccessible(true);
        Object first = session.get(null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        session.set(null, first);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "x");
        assertEquals("ixlevanAuth(true,\"\")", reply());
    }

    @Test
    public void keyguardResultReachesCallback() {
        // Der Zweig bis API 28: MainActivity startet den Dialog und meldet dessen Ergebnis.
        List<String> got = new ArrayList<>();
        Intent confirm = new Intent("android.app.action.CONFIRM_DEVICE_CREDENTIAL");
        a.start(confirm, (ok, code) -> got.add(ok + "/" + code));
        assertSame(confirm, shadowOf(a).getNextStartedActivityForResult().intent);
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, null);
        a.start(confirm, (ok, code) -> got.add(ok + "/" + code));
        shadowOf(a).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, null);
        assertEquals(List.of("true/", "false/cancel"), got);
    }
}
