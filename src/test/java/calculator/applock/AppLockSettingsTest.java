/*
 * Drives the app-lock settings screen under Robolectric and follows each setting into the screens
 * and stored preferences it affects. Rows are tapped directly, and Robolectric only records the
 * activities they start. Each test therefore builds the next screen from the recorded intent, or
 * feeds a result back with receiveResult. Outcomes are read from the default SharedPreferences,
 * the latest toast, dialogs, the shadow AlarmManager and the static lock-service fields.
 */
package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.AppIntruderActivity;
import com.cyneto.hide_photo_videos_lock.CoverActivity;
import com.cyneto.hide_photo_videos_lock.IntruderLog;
import com.cyneto.hide_photo_videos_lock.IntruderSettingActivity;
import com.cyneto.hide_photo_videos_lock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;

import secret.applock.lockpattern.LockPatternActivity;

/** The app-lock settings, the passcode and lock type, the fake cover, intruders, freeze. */
@RunWith(RobolectricTestRunner.class)
public class AppLockSettingsTest {
    /**
     * JUnit creates a new test object per test method, so these fields, and the settings screen
     * built through setup, are fresh each time.
     */
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();

    /** Taps the row and returns the screen it started, checking its class. */
    static Intent open(Activity from, int row, Class<?> expected) {
        from.findViewById(row).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails the test unless the tap started exactly the expected class. The returned intent is
        // not run, so callers build that activity themselves.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    void chooseInDialog(int row, int item) {
        settings.findViewById(row).performClick();
        // Item indexes follow the dialog's list order, and the row tap must have shown an
        // AlertDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Each call fills the field and confirms, so two calls make one entry and its confirmation.
     */
    static void enterPin(SetAppPwdActivity a, String pin) {
        ((EditText) a.findViewById(R.id.etPin)).setText(pin);
        a.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void passcodeSetTwiceOpensThePinScreen_shortOrMismatchedIsRefused() {
        Intent set = open(settings, R.id.rl_changePassword, SetAppPwdActivity.class);
        SetAppPwdActivity pwd = Robolectric.buildActivity(SetAppPwdActivity.class, set).setup().get();
        enterPin(pwd, "12");
        assertEquals(context.getString(R.string.applock_passcode_4_digits), ShadowToast.getTextOfLatestToast());
        // 1234 is taken as the first entry, so 1235 is compared against it and refused, and
        // nothing is stored under password.
        enterPin(pwd, "1234");
        enterPin(pwd, "1235");
        assertEquals(context.getString(R.string.applock_passcodes_differ), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("password"));

        // After the mismatch the next entry starts over: 4321 twice is accepted and the screen
        // finishes with RESULT_OK.
        enterPin(pwd, "4321");
        enterPin(pwd, "4321");
        assertTrue(pwd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());

        // The PIN screen over a locked app lets it through with the new passcode.
        MyAppLockService.lockedPackage = "com.example.locked";
        // Marks com.example.locked as the package under lock through the service's static fields.
        MyAppLockService.lockedPackages = new HashSet<String>();
        MyAppLockService.lockedPackages.add("com.example.locked");
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // Keys r4, r3, r2, r1 type 4321, the passcode just saved.
        for (int key : new int[]{R.id.r4, R.id.r3, R.id.r2, R.id.r1}) {
            lock.findViewById(key).performClick();
        }
        assertTrue(lock.isFinishing());
        assertTrue(MyAppLockService.lockedPackages.isEmpty());
    }

    @Test
    public void lockTypeSwitchesToPatternAndBack_onlyOnSuccess() {
        TextView type = (TextView) settings.findViewById(R.id.textView6);
        chooseInDialog(R.id.rl_LockType, 1);
        Intent create = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        // A cancelled pattern screen leaves isPattern unset or false and shows the unsuccessful
        // toast.
        shadowOf(settings).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("isPattern", false));
        assertEquals(context.getString(R.string.unsuccessful), ShadowToast.getTextOfLatestToast());

        chooseInDialog(R.id.rl_LockType, 1);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", type.getText().toString());
        // With the pattern chosen, the passcode section is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.llPasscode).getVisibility());

        chooseInDialog(R.id.rl_LockType, 0);
        // Switching back to passcode also starts a screen, whose RESULT_OK is fed back here.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The default true makes this fail if the key were absent, so it proves false was written.
        assertFalse(prefs.getBoolean("isPattern", true));
        assertEquals("Passcode", type.getText().toString());
    }

    @Test
    public void fakeCoverTurnedOnCoversThePinScreen() {
        Intent intent = open(settings, R.id.rl_fakecover, CoverActivity.class);
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
        cover.findViewById(R.id.rlFakeCover).performClick();
        assertTrue(prefs.getBoolean("isFakeCover", false));

        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        TextView message = (TextView) lock.findViewById(R.id.textView1);
        // The lock screen built afterwards reads the stored flag and shows the fake crash message.
        assertTrue(message.isShown());
        assertEquals("Unfortunately, App has stopped", message.getText().toString());
    }

    @Test
    public void intrudersListedNewestFirst_deleted_andSettingsOpened() throws Exception {
        // Empty files named by timestamp; the log entries point at them by path.
        File older = new File(context.getFilesDir(), "2024-01-01 10_00_00.jpg");
        File newer = new File(context.getFilesDir(), "2024-01-02 11_30_00.jpg");
        older.createNewFile();
        newer.createNewFile();
        IntruderLog log = new IntruderLog(context);
        log.addEntry(older.getPath(), "2024-01-01 10_00_00", "Mail");
        log.addEntry(newer.getPath(), "2024-01-02 11_30_00", "Wifi");
        // Set so the test can see opening the list clear it.
        prefs.edit().putBoolean("isNew", true).commit();

        Intent intent = open(settings, R.id.rl_intruder, AppIntruderActivity.class);
        AppIntruderActivity list = Robolectric.buildActivity(AppIntruderActivity.class, intent).setup().get();
        assertFalse(prefs.getBoolean("isNew", true));
        ListView listView = (ListView) list.findViewById(R.id.lvIntruders);
        assertEquals(2, listView.getAdapter().getCount());
        // Row 0 is the entry added last, Wifi, so the list shows newest first.
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("Wifi", ((TextView) first.findViewById(R.id.tvApp)).getText().toString());

        listView.performItemClick(first, 0, 0);
        // Runs posted work so the dialog's photo view is laid out before its size is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View photo = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(photo.getWidth() > 0 && photo.getHeight() > 0); // Glide loads only into a sized view
        // Deleting row 0 removes its file and its log entry, leaving Mail as the only entry.
        first.findViewById(R.id.tvDelete).performClick();
        assertEquals(1, listView.getAdapter().getCount());
        assertFalse(newer.exists());
        assertEquals("Mail", log.getEntries().get(0).appName);

        intent = open(list, R.id.rlSettings, IntruderSettingActivity.class);
        IntruderSettingActivity intruderSettings =
                Robolectric.buildActivity(IntruderSettingActivity.class, intent).setup().get();
        // One tap stores isSelfie as false; the default true in the check rules out a missing key.
        intruderSettings.findViewById(R.id.rlEnable).performClick();
        assertFalse(prefs.getBoolean("isSelfie", true));
        intruderSettings.findViewById(R.id.rl_tryCount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8); // "10 times"
        assertEquals(10, prefs.getInt("tryCount", 0));
    }

    @Test
    public void freezeSetsTheAlarm_enableCancelsIt_uninstallSwitchLocksInstaller() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // Item 2 of the freeze dialog schedules an alarm 3 * 3600000 = 10800000 ms ahead and
        // writes startApplock as false.
        chooseInDialog(R.id.rlFreeze, 2);
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // The trigger time is bounded by clock readings taken before and after the tap, since the
        // app reads its own clock in between.
        assertTrue(at >= before + 3 * 3600000L && at <= System.currentTimeMillis() + 3 * 3600000L);
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertFalse(prefs.getBoolean("startApplock", true));

        chooseInDialog(R.id.rlFreeze, 0);
        // Item 0 cancels the scheduled alarm and clears isFrozen.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(prefs.getBoolean("isFrozen", true));

        String installer = "com.google.android.packageinstaller";
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertTrue(new AppLockManager(context).getLockedApps().contains(installer));
        // A second tap on the same row takes the installer back off the locked list.
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertFalse(new AppLockManager(context).getLockedApps().contains(installer));
    }
}
