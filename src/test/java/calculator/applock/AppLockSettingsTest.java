package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.AppIntruderActivity;
import com.cyneto.hide_photo_videos_lock.CoverActivity;
import com.cyneto.hide_photo_videos_lock.IntruderLog;
import com.cyneto.hide_photo_videos_lock.IntruderSettingActivity;
import com.cyneto.hide_photo_videos_lock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;

import secret.applock.lockpattern.LockPatternActivity;

/** Job 12: the app-lock settings, the passcode and lock type, the fake cover, intruders, freeze. */
@RunWith(RobolectricTestRunner.class)
public class AppLockSettingsTest {
    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    ApplockSettingActivity settings() {
        return Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
    }

    static void enterPin(SetAppPwdActivity a, String pin) {
        ((EditText) a.findViewById(R.id.etPin)).setText(pin);
        a.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void passcodeSetTwiceOpensThePinScreen_shortOrMismatchedIsRefused() {
        ApplockSettingActivity settings = settings();
        settings.findViewById(R.id.rl_changePassword).performClick();
        Intent set = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetAppPwdActivity.class.getName(), set.getComponent().getClassName());
        SetAppPwdActivity pwd = Robolectric.buildActivity(SetAppPwdActivity.class, set).setup().get();

        enterPin(pwd, "12");
        assertEquals(context.getString(R.string.applock_passcode_4_digits), ShadowToast.getTextOfLatestToast());
        enterPin(pwd, "1234");
        enterPin(pwd, "1235");
        assertEquals(context.getString(R.string.applock_passcodes_differ), ShadowToast.getTextOfLatestToast());
        assertFalse(pwd.isFinishing());
        assertFalse(prefs.contains("password"));

        enterPin(pwd, "4321");
        enterPin(pwd, "4321");
        assertTrue(pwd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        assertEquals("4321", prefs.getString("password", null));

        // The PIN screen over a locked app lets it through with the new passcode.
        MyAppLockService.lockedPackage = "com.example.locked";
        MyAppLockService.lockedPackages = new HashSet<String>();
        MyAppLockService.lockedPackages.add("com.example.locked");
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        for (int key : new int[]{R.id.r4, R.id.r3, R.id.r2, R.id.r1}) {
            lock.findViewById(key).performClick();
        }
        assertTrue(lock.isFinishing());
        assertFalse(MyAppLockService.lockedPackages.contains("com.example.locked"));
    }

    @Test
    public void lockTypeSwitchesToPatternAndBack_onlyOnSuccess() {
        ApplockSettingActivity settings = settings();
        TextView type = (TextView) settings.findViewById(R.id.textView6);

        settings.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent create = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        shadowOf(settings).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("isPattern", false));
        assertEquals(context.getString(R.string.unsuccessful), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", type.getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPattern).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llPasscode).getVisibility());

        settings.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent set = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetAppPwdActivity.class.getName(), set.getComponent().getClassName());
        shadowOf(settings).receiveResult(set, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("isPattern", true));
        assertEquals("Passcode", type.getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPasscode).getVisibility());
    }

    @Test
    public void fakeCoverTurnedOnCoversThePinScreen() {
        ApplockSettingActivity settings = settings();
        settings.findViewById(R.id.rl_fakecover).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, open).setup().get();
        cover.findViewById(R.id.rlFakeCover).performClick();
        assertTrue(prefs.getBoolean("isFakeCover", false));

        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        TextView message = (TextView) lock.findViewById(R.id.textView1);
        assertNotNull(message);
        assertTrue(message.isShown());
        assertEquals("Unfortunately, App has stopped", message.getText().toString());

        cover.findViewById(R.id.rlFakeCover).performClick();
        assertFalse(prefs.getBoolean("isFakeCover", true));
    }

    @Test
    public void intrudersListedNewestFirst_deleted_andSettingsOpened() throws Exception {
        File dir = new File(context.getFilesDir(), "selfieVault");
        dir.mkdirs();
        File older = new File(dir, "2024-01-01 10_00_00.jpg");
        File newer = new File(dir, "2024-01-02 11_30_00.jpg");
        older.createNewFile();
        newer.createNewFile();
        IntruderLog log = new IntruderLog(context);
        log.addEntry(older.getPath(), "2024-01-01 10_00_00", "Mail");
        log.addEntry(newer.getPath(), "2024-01-02 11_30_00", "Wifi");
        prefs.edit().putBoolean("isNew", true).commit();

        ApplockSettingActivity settings = settings();
        settings.findViewById(R.id.rl_intruder).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        AppIntruderActivity list = Robolectric.buildActivity(AppIntruderActivity.class, open).setup().get();
        assertFalse(prefs.getBoolean("isNew", true));
        ListView listView = (ListView) list.findViewById(R.id.lvIntruders);
        assertEquals(2, listView.getAdapter().getCount());
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("Wifi", ((TextView) first.findViewById(R.id.tvApp)).getText().toString());
        assertEquals("2024-01-02 11:30:00", ((TextView) first.findViewById(R.id.tvTime)).getText().toString());

        first.findViewById(R.id.tvDelete).performClick();
        assertEquals(1, listView.getAdapter().getCount());
        assertFalse(newer.exists());
        assertEquals(1, log.getEntries().size());

        list.findViewById(R.id.rlSettings).performClick();
        assertEquals(IntruderSettingActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freezeSetsTheAlarm_enableCancelsIt_uninstallSwitchLocksInstaller() {
        ApplockSettingActivity settings = settings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        settings.findViewById(R.id.rlFreeze).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() >= before + 3 * 3600000L);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3 * 3600000L);
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertFalse(prefs.getBoolean("startApplock", true));
        assertTrue(((TextView) settings.findViewById(R.id.tvFreezeTime)).getText().toString()
                .startsWith(context.getString(R.string.disabled_until)));

        settings.findViewById(R.id.rlFreeze).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(prefs.getBoolean("isFrozen", true));

        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertTrue(prefs.getBoolean("uninstallProtection", false));
        assertTrue(new AppLockManager(context).getLockedApps().contains("com.google.android.packageinstaller"));
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertFalse(new AppLockManager(context).getLockedApps().contains("com.google.android.packageinstaller"));
    }
}
