/*
 * Exercises the app-lock list screen and the two detectors that decide when to show a lock screen:
 * a service fed by usage-stats foreground events, and an accessibility service fed by window
 * changes. setUp stores the password "1234" and installs two launchable packages. The helpers add
 * foreground events on a rising clock, start the lock service along with the HelperService it
 * launches, tap list rows, and type the PIN on the screen the service opened. Every check reads
 * the shadow application's queue of started activities, so the helpers empty that queue before the
 * step under test. Queued main-looper work runs only when a test idles the looper, so broadcasts
 * and the service's checks take effect only after an idle call.
 */
package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.cyneto.hide_photo_videos_lock.AlarmReciever;
import com.cyneto.hide_photo_videos_lock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import calculator.applist.AppListAdapter;
import secret.applock.lockpattern.LockPatternActivity;

/** The app-lock list and the lock service over the package in front. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    /**
     * Labelled "Alpha" and "Beta", these sort in this order after the list's four fixed rows, so
     * they sit at positions 4 and 5 in tap.
     */
    static final String ALPHA = "com.example.alpha", BETA = "com.example.beta";

    Application app;
    SharedPreferences prefs;
    /**
     * Starts ten minutes (600000 ms) in the past, so every event that front adds, 1000 ms later
     * than the last, stays in the past and in order.
     */
    long clock = System.currentTimeMillis() - 600000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // This is the password unlockWithPin is expected to match by pressing the keys r1 to r4.
        prefs.edit().putString("password", "1234").commit();
        install(ALPHA, "Alpha");
        install(BETA, "Beta");
    }

    /**
     * Installs a labelled package and gives it a main activity that matches ACTION_MAIN with
     * CATEGORY_LAUNCHER, which is the form a launcher-app query matches.
     */
    void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The package moves to the front (a usage event), then the service gets time to look. */
    void front(String pkg) {
        // Each event is stamped 1000 ms after the previous one, so the package passed last is
        // always the newest MOVE_TO_FOREGROUND event.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, clock += 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Advancing the looper by 600 ms runs any delayed work the service scheduled in that
        // window before the caller looks for a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the lock service, and HelperService as it asks, which drops the notification. */
    void startService(String... lockedApps) {
        // Lock state 1 is written through AppLockManager for each listed package before the
        // service is created.
        prefs.edit().putBoolean("startApplock", true).commit();
        for (String pkg : lockedApps)
            new AppLockManager(app).setLockState(pkg, 1);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        MyAppLockService service = Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1).get();
        // The service's first started component must be HelperService. Its intent is taken off the
        // queue and run, and afterwards no notification with NOTIFICATION_ID may remain while the
        // lock service is still in the foreground.
        Intent helper = shadowOf(app).getNextStartedService();
        assertEquals(HelperService.class.getName(), helper.getComponent().getClassName());
        Robolectric.buildService(HelperService.class, helper).create().startCommand(0, 1);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyAppLockService.NOTIFICATION_ID));
        assertFalse(shadowOf(service).isForegroundStopped());
        // Runs the pending main-looper work and then empties the started-activity queue, so later
        // nextActivity calls return only what the test's own steps started.
        shadowOf(Looper.getMainLooper()).idle();
        while (nextActivity() != null) ;
    }

    /** The PIN screen as the service opened it: the right PIN lets the app through. */
    void unlockWithPin(Intent lockIntent) {
        // Builds the lock screen from the exact intent the service sent and takes it through
        // create, start and resume. It counts as accepting the PIN only if the screen is finishing
        // after the four presses.
        Activity lock = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        for (int key : new int[]{R.id.r1, R.id.r2, R.id.r3, R.id.r4})
            lock.findViewById(key).performClick();
        assertTrue(lock.isFinishing());
    }

    /** Waits for the list's apps to load, then taps the rows at the positions. */
    static AppListAdapter tap(ListApplicationActivity list, int... positions) {
        // The adapter is read from a static field of ListApplicationActivity. Each of up to 200
        // rounds advances looper time by 10 ms and also sleeps 10 ms of real time, so loading gets
        // time to finish whether it is posted to the looper or runs on another thread.
        AppListAdapter adapter = ListApplicationActivity.appListAdapter;
        for (int i = 0; i < 200 && adapter.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        ListView listView = (ListView) list.findViewById(R.id.listView1);
        for (int position : positions)
            listView.performItemClick(adapter.getView(position, null, listView), position, position);
        return adapter;
    }

    @Test
    public void firstStartCreatesPatternThenLocksTwoAppsAndStartsService() {
        ActivityController<ListApplicationActivity> controller =
                Robolectric.buildActivity(ListApplicationActivity.class).setup();
        ListApplicationActivity list = controller.get();
        // hideAd is on by default: no banner is requested.
        assertNull(ReflectionHelpers.getField(list.findViewById(R.id.adView), "adListener"));
        // On first start the list asks for a new pattern through startActivityForResult. RESULT_OK
        // with no data is handed back to it.
        Intent create = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        assertEquals(LockPatternActivity.class.getName(), create.getComponent().getClassName());
        shadowOf(list).receiveResult(create, Activity.RESULT_OK, null);
        // passSet is read with a default of true, so this check passes only if false was actually
        // stored.
        assertFalse(prefs.getBoolean("passSet", true));
        assertTrue(prefs.getBoolean("isPattern", false));

        // Positions 1, 4 and 5 are Wifi, Alpha and Beta in the six-row layout checked next.
        AppListAdapter adapter = tap(list, 1, 4, 5);
        // Header, Wifi, Bluetooth, header, then the apps by label; the app itself is not listed.
        assertEquals(6, adapter.getCount());
        assertEquals(View.GONE, list.findViewById(R.id.textView2).getVisibility());
        // Row 3 is the second header and must not be lockable.
        assertFalse(((calculator.applist.AppItem) adapter.getItem(3)).isLockable());
        assertTrue(prefs.getBoolean("wifiLock", false));
        assertTrue(new AppLockManager(app).getLockedApps().containsAll(Arrays.asList(ALPHA, BETA)));

        // Pausing the list is the step expected to set startApplock and start the lock service.
        controller.pause();
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(MyAppLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelledPatternCreationClosesTheList() {
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        // Cancelling the pattern request closes the list with a toast.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
        assertEquals(app.getString(R.string.must_create_a_pattern), ShadowToast.getTextOfLatestToast());
        // The default of true means this also holds if passSet was never written.
        assertTrue(prefs.getBoolean("passSet", true));
    }

    @Test
    public void lockedAppGetsPinScreenUntilUnlockedAndIsRelockedWhenItLeaves() {
        // Only Alpha is locked, so Beta reaching the front starts nothing.
        startService(ALPHA);
        front(BETA);
        assertNull(nextActivity());
        front(ALPHA);
        Intent lock = nextActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen is started from a service, so its intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(ALPHA, MyAppLockService.lockedPackage);

        // The app's own package comes to the front as the PIN screen appears, before the PIN is
        // typed.
        front(app.getPackageName()); // the PIN screen itself
        unlockWithPin(lock);
        // A correct PIN removes Alpha from the static lockedPackages set, so returning to Alpha
        // starts nothing.
        assertFalse(MyAppLockService.lockedPackages.contains(ALPHA));
        front(ALPHA);
        assertNull(nextActivity());
        // "immediately" (the default): leaving locks it again.
        front(BETA);
        front(ALPHA);
        assertEquals(AppLockActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void accessibilityServiceDecidesTheSameFromWindowChanges() {
        // No usage events are used here. Window events go straight to onAccessibilityEvent, and
        // the lock intent is marked with the fromAccess extra.
        prefs.edit().putBoolean("startApplock", true).commit();
        new AppLockManager(app).setLockState(ALPHA, 1);
        WindowChangeDetectingService service =
                Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        window(service, ALPHA);
        Intent lock = nextActivity();
        assertTrue(lock.getBooleanExtra("fromAccess", false));
        assertEquals(ALPHA, WindowChangeDetectingService.lockedPackage);
        unlockWithPin(lock);
        assertFalse(WindowChangeDetectingService.lockedPackages.contains(ALPHA));

        // Alpha unlocked and Beta locked in the list: leaving the list reaches the service.
        prefs.edit().putBoolean("isAccess", true).putBoolean("passSet", false).commit();
        ActivityController<ListApplicationActivity> list = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        // Row 4 unlocks Alpha, which was locked above, and row 5 locks Beta.
        tap(list.get(), 4, 5);
        list.pause();
        // Runs whatever pausing the list posted, then empties the activity queue so only the
        // window events below can add to it.
        shadowOf(Looper.getMainLooper()).idle();
        while (nextActivity() != null) ;
        window(service, BETA);
        assertEquals(BETA, WindowChangeDetectingService.lockedPackage);
        assertNotNull(nextActivity());
        // Alpha is no longer locked, so its window starts nothing.
        window(service, ALPHA);
        assertNull(nextActivity());
    }

    static void window(WindowChangeDetectingService service, String pkg) {
        // Builds the window-state-changed event for a package and delivers it directly to the
        // service.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void afterScreenOffRelockOpensThePatternScreen() {
        // With immediately off, an unlocked app stays unlocked after it leaves the front.
        // isPattern makes the lock screen a pattern comparison instead of the PIN screen.
        prefs.edit().putBoolean("immediately", false).putBoolean("isPattern", true).commit();
        startService(ALPHA);
        front(ALPHA);
        Intent lock = nextActivity();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
        MyAppLockService.lockedPackages.remove(MyAppLockService.lockedPackage); // as the pattern screen does
        front(BETA);
        front(ALPHA);
        // Leaving for Beta and returning does not lock Alpha again while immediately is off.
        assertNull(nextActivity());
        // Only a screen-off broadcast makes Alpha's next return show the pattern screen again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        front(ALPHA);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, nextActivity().getAction());
    }

    @Test
    public void wifiSwitchedOnIsTurnedOffUntilThePinOrPattern() {
        // Stores the pattern that the second draw below (cells 0, 1, 2, 5) is accepted against.
        // The first draw (0, 1, 2, 4) is rejected.
        prefs.edit().putBoolean("wifiLock", true).putString(LockPatternActivity.PREF_PATTERN, "0125").commit();
        // AppListAdapter.WIFI is locked through the same call as a package name.
        startService(AppListAdapter.WIFI);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The same sequence runs twice, first with the PIN screen and then with the pattern
        // screen.
        for (boolean pattern : new boolean[]{false, true}) {
            prefs.edit().putBoolean("isPattern", pattern).commit();
            // Wi-Fi is switched on and its enabled broadcast is sent. The service must switch it
            // back off, set wifiDisabled, and start a lock screen carrying the wifiLock extra.
            wifi.setWifiEnabled(true);
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(wifi.isWifiEnabled());
            assertTrue(prefs.getBoolean("wifiDisabled", false));
            Intent lock = nextActivity();
            assertTrue(lock.getBooleanExtra("wifiLock", false));

            if (pattern) {
                assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
                Activity screen = Robolectric.buildActivity(LockPatternActivity.class, lock).setup().get();
                LockScreenTest.draw(screen, 0, 1, 2, 4);
                // A rejected pattern leaves Wi-Fi off and the screen open.
                assertFalse(wifi.isWifiEnabled());
                LockScreenTest.draw(screen, 0, 1, 2, 5);
                assertTrue(screen.isFinishing());
            } else {
                unlockWithPin(lock);
            }
            // Unlocking turns Wi-Fi back on and clears wifiDisabled.
            assertTrue(wifi.isWifiEnabled());
            assertFalse(prefs.getBoolean("wifiDisabled", true));
            // An enabled broadcast sent right after unlocking leaves Wi-Fi on and starts no lock
            // screen.
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(wifi.isWifiEnabled());
            assertNull(nextActivity());
        }
    }

    @Test
    public void freezeHoldsTheLockUntilTheAlarm() {
        startService(ALPHA);
        // While frozen, with startApplock off and the lock refresh broadcast sent, Alpha reaching
        // the front starts nothing.
        prefs.edit().putBoolean("isFrozen", true).putBoolean("startApplock", false).commit();
        app.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LOCK));
        front(ALPHA);
        assertNull(nextActivity());

        // The alarm receiver's broadcast is expected to clear isFrozen and turn startApplock back
        // on.
        app.sendBroadcast(new Intent(app, AlarmReciever.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        // Beta comes to the front first, so Alpha arrives as a new foreground change.
        front(BETA);
        front(ALPHA);
        assertEquals(AppLockActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void newlyInstalledAppIsLockedOnlyWithInstaLock() {
        startService(BETA);
        // A package-added broadcast naming Alpha is sent twice with the same intent, first without
        // and then with instaLock.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ALPHA));
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new AppLockManager(app).getLockedApps().contains(ALPHA));

        prefs.edit().putBoolean("instaLock", true).commit();
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new AppLockManager(app).getLockedApps().contains(ALPHA));
        front(ALPHA);
        assertEquals(AppLockActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
