/*
 * Checks the main menu's buttons, the settings screens for password, recovery mail and uninstall
 * protection, and the face-down action chosen in settings firing in the vault. State passes
 * between screens through the default shared preferences, so a value a settings screen writes is
 * read back from prefs or by a freshly built activity. The face-down tests register an
 * accelerometer and install a launchable package in the shadow package manager, then feed one
 * sensor event to a new MainActivity and look at which intent it starts. Helpers without a local
 * definition come in through the static import.
 */
package com.cyneto.hide_photo_videos_lock;

import static com.cyneto.hide_photo_videos_lock.CalculatorFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.hardware.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.view.*;
import android.widget.*;

import calculator.applock.AppLockManager;
import calculator.applock.ListApplicationActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SharedPreferences prefs;

    @Before
    public void init() {
        // The application is fetched again before each test so it belongs to this run.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Depth-first search that returns v itself if it is an EditText, else the first one among its
     * descendants, or null when there is none; it reaches the text field inside a dialog without
     * relying on its layout.
     */
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainMenu m = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Drops starts recorded while the menu was set up, so the checks below only see starts
        // caused by the clicks.
        shadowOf(app).clearNextStartedActivities();
        m.findViewById(R.id.ca_hide).performClick();
        // Hide with no permissions granted starts nothing, because it only asks for them.
        assertNull(next());
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Camera granted but both storage results denied (-1): the callback still opens nothing.
        shadowOf(app).grantPermissions(asked[0]); // storage denied in the dialog
        m.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED, -1, -1});
        assertNull(next());
        // With all three granted, the same callback opens MainActivity.
        shadowOf(app).grantPermissions(asked);
        m.onRequestPermissionsResult(101, asked, new int[]{0, 0, 0});
        assertEquals(MainActivity.class.getName(), nextName());
        // Each remaining button opens its screen in this order, and the back row also finishes the
        // menu, as checked after the loop.
        int[] ids = {R.id.ca_lockapp, R.id.ca_setting, R.id.rlBack};
        Class<?>[] opened = {ListApplicationActivity.class, SettingActivity.class, CalculatorActivity.class};
        for (int i = 0; i < ids.length; i++) {
            m.findViewById(ids[i]).performClick();
            assertEquals(opened[i].getName(), nextName());
        }
        assertTrue(m.isFinishing());
    }

    @Test
    public void settingsChangePasswordRecoveryMailAndUninstallProtection() {
        // Seeds the current password so the change screen has an old one to check against.
        prefs.edit().putString("mpass", "1111").commit();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.rlEqual).performClick();
        assertTrue(prefs.getBoolean("needEqual", false));

        s.findViewById(R.id.rl_changePassword).performClick();
        ChangePasscodeActivity c = open(ChangePasscodeActivity.class, next());
        int[] f = {R.id.etOldPassword, R.id.etPassword, R.id.etConfirmPassword};
        // Each try is old, new, confirm and the name of the expected message string: wrong old
        // password, mismatched confirmation, then success.
        String[][] tries = {{"2222", "3333", "3333", "wrong_old_password"}, {"1111", "3333", "3334", "passwords_do_not_match"},
                {"1111", "3333", "3333", "password_changed"}};
        for (String[] t : tries) {
            assertEquals(app.getString(id(t[3], "string")), submit(c, f, t, R.id.btnSave));
            // Only the successful try changes mpass to 3333; both failures leave 1111.
            assertEquals(t[3].equals("password_changed") ? "3333" : "1111", prefs.getString("mpass", null));
        }
        assertTrue(c.isFinishing());

        s.findViewById(R.id.rl_recovery).performClick();
        Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
        SetEmailActivity e = open(SetEmailActivity.class, ask);
        f = new int[]{R.id.etEmail};
        // A domain with no top-level part is refused with invalid_email and the screen stays; the
        // full address is accepted with RESULT_OK.
        assertEquals(app.getString(R.string.invalid_email), submit(e, f, new String[]{"me@example"}, R.id.btnSave));
        assertFalse(e.isFinishing());
        submit(e, f, new String[]{"me@example.com"}, R.id.btnSave);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The result is handed back by hand so the settings screen shows the saved address.
        shadowOf(s).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals("me@example.com", text(s, R.id.textView5));

        s.findViewById(R.id.rl_uninstall_protection).performClick();
        UninstallProtectionActivity u = open(UninstallProtectionActivity.class, next());
        // Each click toggles protection, first on and then off; the default !on makes a missing
        // pref key fail the check, and the lock list follows the same state.
        for (boolean on : new boolean[]{true, false}) {
            u.findViewById(R.id.rlUninstall).performClick();
            assertEquals(on, prefs.getBoolean("uninstallProtection", !on));
            assertEquals(on, new AppLockManager(app).getLockedApps().contains("com.google.android.packageinstaller"));
        }
    }

    /** Opens a settings screen's face-down action picker, checks the ticked entry, picks one. */
    static ActivityController<SettingActivity> pick(int ticked, int choice) {
        ActivityController<SettingActivity> s = Robolectric.buildActivity(SettingActivity.class).setup();
        s.get().findViewById(R.id.rlFaceDownAction).performClick();
        // Idling lets the click's dialog show before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ticked, picker.getListView().getCheckedItemPosition());
        shadowOf(picker).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        return s;
    }

    /**
     * Builds a fresh vault screen and sends it one accelerometer reading with z at -9.6, about
     * gravity pointing out of the screen's back, then returns the intent that reading started, or
     * null. Starts recorded earlier are cleared first so they can't answer for this one.
     */
    static Intent faceDownInVault(Sensor acc) {
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0f, 0f, -9.6f}).setTimestamp(1).build());
        return next();
    }

    @Test
    public void faceDownActionChosenInSettingsFiresInVault() throws Exception {
        // Registering the accelerometer gives the vault screen a sensor whose listener receives
        // the events sent below.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(acc);
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        PackageInfo pi = new PackageInfo();
        pi.packageName = notes.getPackageName();
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = new SpannedString("Notes"); // a styled label
        // An installed package with a MAIN/LAUNCHER activity is what makes Notes appear in the app
        // picker; its styled label is expected back as plain "Notes".
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);

        // A fresh picker ticks entry 0; entry 2 is the website action, which opens a URL dialog.
        ActivityController<SettingActivity> s = pick(0, 2);
        AlertDialog url = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", url.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Text that isn't a site is refused with a toast and the dialog stays open for another
        // try.
        edit(url.getWindow().getDecorView()).setText("not a site");
        url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        assertTrue(url.isShowing());
        edit(url.getWindow().getDecorView()).setText("example.com");
        url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(url.isShowing());
        assertEquals("Open a website: http://example.com", text(s.get(), R.id.tvFDAction));
        s.get().findViewById(R.id.rlFaceDown).performClick();
        assertTrue(prefs.getBoolean("faceDown", false));
        // The settings screen is paused and stopped, as when the user leaves it, before the vault
        // screen is built.
        s.pause().stop();
        Intent web = faceDownInVault(acc);
        assertEquals(Uri.parse("http://example.com"), web.getData());
        // One face-down reading starts exactly one activity.
        assertNull(next());

        // The website entry is now ticked; entry 1 opens the dialog listing launchable apps.
        s = pick(2, 1);
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvApp);
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (((ApplicationInfo) apps.getAdapter().getItem(i)).packageName.equals(pi.packageName))
                apps.performItemClick(null, i, i);
        assertEquals("Open another app: Notes", text(s.get(), R.id.tvFDAction));
        s.pause().stop();
        assertEquals(notes, faceDownInVault(acc).getComponent());
        // A fresh screen reads faceDown as on, so this click turns it off and the next face-down
        // reading starts nothing.
        s = Robolectric.buildActivity(SettingActivity.class).setup();
        s.get().findViewById(R.id.rlFaceDown).performClick(); // switched off on the screen
        assertNull(faceDownInVault(acc));
    }
}
