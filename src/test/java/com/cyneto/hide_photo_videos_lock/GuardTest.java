/*
 * Covers fingerprint unlock behind the ad-free flag, the checks that close the vault, settings or
 * app list when the user leaves for another app, takes a call or turns the screen off, and the
 * night-mode overlay. Before each test, a security provider named "AndroidKeyStore" is registered
 * whose key store and AES key generator keep keys in the static KEYS map, so code that asks for
 * that provider by name finds keys there. done() removes the provider and resets the static flags
 * a test may change. front here only records a usage event without idling the looper.
 * closesAfterStop waits in real time because the leave check runs on a Timer thread.
 */
package com.cyneto.hide_photo_videos_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.usage.*;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.telephony.TelephonyManager;
import android.view.View;

import calculator.applock.*;
import com.adfree.AdFreeChecker;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

/** Fingerprint unlock, the leave / screen-off checks and night mode. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * Static because the provider creates Store and Gen instances by class name, so they cannot be
     * handed test-owned state. Shared by both and cleared after each test.
     */
    static final Map<String, Key> KEYS = new HashMap<>();
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    long clock = System.currentTimeMillis() - 600000;

    /** In-memory stand-in for the device's "AndroidKeyStore" provider, absent on the host. */
    public static class Store extends KeyStoreSpi {
        /**
         * Only key entries are kept. Certificate lookups return null, and load and store do
         * nothing, so loading with a null stream succeeds.
         */
        public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return null; }
        public Date engineGetCreationDate(String a) { return null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { }
        public void engineSetCertificateEntry(String a, Certificate c) { }
        public void engineDeleteEntry(String a) { KEYS.remove(a); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        public void engineStore(OutputStream o, char[] p) { }
        public void engineLoad(InputStream i, char[] p) { }
    }

    /**
     * The alias comes from the KeyGenParameterSpec passed to init. engineGenerateKey stores the
     * new AES key under that alias, so a later KeyStore lookup of the alias returns the same
     * object.
     */
    public static class Gen extends KeyGeneratorSpi {
        String alias;
        protected void engineInit(SecureRandom r) { }
        protected void engineInit(int n, SecureRandom r) { }
        protected void engineInit(AlgorithmParameterSpec s, SecureRandom r) {
            alias = ((KeyGenParameterSpec) s).getKeystoreAlias();
        }
        protected SecretKey engineGenerateKey() {
            SecretKey key = new SecretKeySpec(new byte[16], "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    @Before
    public void init() {
        // Maps the "KeyStore.AndroidKeyStore" and "KeyGenerator.AES" service names to the classes
        // above. addProvider appends after the existing providers, so a request for "AES" that
        // names no provider may not reach Gen.
        Security.addProvider(new Provider("AndroidKeyStore", "1", "test") {{
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Gen.class.getName());
        }});
        prefs.edit().putBoolean("isFirstTime", false).commit();
    }

    @After
    public void done() {
        // Removing the provider after each test lets the next init add it again.
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
        AdFreeChecker.setAdFreeForTest(false);
        AppUtils.isNightMode = false;
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    String next() {
        // Expects an activity to have been started; with none queued the call fails with a
        // NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void fingerprintRowWhenAdFreeThenFingerprintOpensMainMenu() {
        // Hardware present, one enrolled fingerprint, a secure keyguard and the permission
        // granted. Even so, the settings row stays hidden until the ad-free flag is set.
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(View.GONE, shown(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.rlFingerMode));
        AdFreeChecker.setAdFreeForTest(true);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, shown(s, R.id.rlFingerMode));
        s.findViewById(R.id.rlFingerMode).performClick();
        assertTrue(prefs.getBoolean("isFinger", false));

        // With isFinger on, a new calculator waits for a fingerprint. A failed attempt starts
        // nothing, and a successful one opens MainMenu.
        Robolectric.buildActivity(CalculatorActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        finger.authenticationFails();
        assertNull(shadowOf(app).getNextStartedActivity());
        finger.authenticationSucceeds();
        assertEquals(MainMenu.class.getName(), next());
    }

    void front(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, clock += 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Stops the screen (its check runs on a Timer 1 s later) and waits up to 5 s for it to finish. */
    static boolean closesAfterStop(ActivityController<? extends Activity> c) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, which is about 5 s.
        c.pause().stop();
        for (int i = 0; i < 100 && !c.get().isFinishing(); i++) Thread.sleep(50);
        return c.get().isFinishing();
    }

    @Test
    public void vaultClosesOnCallOrOtherAppAndAppListOnScreenOff() throws Exception {
        // With the app's own package in front the vault stays open. Another app in front closes
        // it, and so does an off-hook call even with the own package in front.
        front(app.getPackageName());
        assertFalse(closesAfterStop(Robolectric.buildActivity(MainActivity.class).setup()));
        front("com.other.app");
        assertTrue(closesAfterStop(Robolectric.buildActivity(MainActivity.class).setup()));
        front(app.getPackageName());
        ActivityController<MainActivity> inCall = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowTelephonyManager phone = shadowOf(inCall.get().getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(closesAfterStop(inCall));
        // The call state is reset so the app-list check below sees no call.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);

        ActivityController<ListApplicationActivity> list = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // A non-interactive screen must close the list and open the calculator.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertTrue(closesAfterStop(list));
        assertEquals(CalculatorActivity.class.getName(), next());
    }

    @Test
    public void settingsOpenedWithoutVaultCloseOnOtherAppAndScreenOff() throws Exception {
        MainActivity.currentActivity = null; // opened from MainMenu, the vault not opened in this run
        front("com.other.app");
        assertTrue(closesAfterStop(Robolectric.buildActivity(SettingActivity.class).setup()));
        front(app.getPackageName());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        shadowOf(app).clearNextStartedActivities();
        assertTrue(closesAfterStop(Robolectric.buildActivity(SettingActivity.class).setup()));
        assertEquals(CalculatorActivity.class.getName(), next());
    }

    @Test
    public void nightModeSwitchShowsAndHidesOverlayOnLaterScreens() {
        for (boolean on : new boolean[]{true, false}) {
            Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.rlNightMode).performClick();
            // The static flag is set to the opposite of the expected state, so the overlay must
            // come from the stored setting that the calculator reads on start.
            AppUtils.isNightMode = !on; // a new start reads the stored setting
            Robolectric.buildActivity(CalculatorActivity.class).setup();
            Activity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
            assertEquals(on ? View.VISIBLE : View.GONE, shown(list, R.id.viewNightMode));
        }
    }
}
