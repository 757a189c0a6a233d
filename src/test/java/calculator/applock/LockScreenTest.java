/*
 * Tests the screens shown over a locked app: the PIN pad, its intruder photo and fake cover, and
 * the pattern screen in both create and compare modes. setUp stores the passcode 1234, installs a
 * package labelled Locked App, and marks it locked through MyAppLockService's static fields, which
 * tearDown clears again. Input is fed as real clicks and touch events. The main looper clock is
 * advanced by hand, so delayed work such as the shake and the photo capture runs only when a test
 * calls for it.
 */
package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.IntruderLog;
import com.cyneto.hide_photo_videos_lock.R;
import com.cyneto.hide_photo_videos_lock.ResetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import secret.applock.lockpattern.LockPatternActivity;

/** The PIN screen over a locked app, the intruder photo, and the pattern screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockScreenTest.JpegCamera.class)
public class LockScreenTest {
    static final String PKG = "com.example.locked";
    /**
     * Indexed by digit, so KEYS[7] is the r7 key.
     */
    static final int[] KEYS = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6,
            R.id.r7, R.id.r8, R.id.r9};

    /** The shadow camera hands back an empty picture; this one takes a real (tiny) JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An 8 by 6 bitmap compressed as JPEG at quality 90 gives real bytes. Only the jpeg
            // callback is called, and it gets a null camera.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The passcode every PIN test types against.
        prefs.edit().putString("password", "1234").commit();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Locked App";
        // Installed so the lock screen can look up Locked App as the package's label.
        shadowOf(context.getPackageManager()).installPackage(info);
        // What MyAppLockService holds when it puts a lock screen over PKG.
        MyAppLockService.lockedPackage = PKG;
        MyAppLockService.lockedPackages = new HashSet<String>();
        MyAppLockService.lockedPackages.add(PKG);
    }

    @After
    public void tearDown() {
        // These fields are static, so they are cleared for whatever runs next.
        MyAppLockService.lockedPackage = null;
        MyAppLockService.lockedPackages = null;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void typePin(Activity activity, String pin) {
        // c - '0' turns a digit character into its index, for example '7' - '0' = 7.
        for (char c : pin.toCharArray())
            activity.findViewById(KEYS[c - '0']).performClick();
    }

    @Test
    public void wrongPinShakesAndStays_rightPinLetsTheAppThrough() {
        prefs.edit().putBoolean("isSelfie", false).commit();
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // Runs work due within 100 ms before the label is read.
        idle(100);
        assertEquals("Locked App", ((TextView) activity.findViewById(R.id.lock_textView1)).getText().toString());

        typePin(activity, "1243");
        // The wrong fourth digit starts shakeAnimation on the dots row, and the app stays locked.
        assertSame(activity.shakeAnimation, activity.findViewById(R.id.ll_dots).getAnimation());
        assertFalse(activity.isFinishing());
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
        typePin(activity, "1234"); // dropped while the row shakes
        assertFalse(activity.isFinishing());

        // A second passes, so the shake has ended and input is taken again.
        idle(1000);
        typePin(activity, "1234");
        assertTrue(activity.isFinishing());
        // Success finishes the screen and removes the package from lockedPackages.
        assertFalse(MyAppLockService.lockedPackages.contains(PKG));
    }

    @Test
    public void intruderPhotoIsTakenAndLoggedAtTryCount() {
        // With tryCount 2, the photo comes on the second wrong PIN, not the first.
        prefs.edit().putInt("tryCount", 2).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 1 faces front, and the assertion below expects that one to be opened.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // AsyncTask work runs inline, so the photo is saved as soon as it is taken.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();

        typePin(activity, "0000");
        // The shake from the first try must end before the second is typed.
        idle(1500);
        assertNull(activity.camera);
        typePin(activity, "0000");
        assertNotNull(activity.camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        idle(1500); // the capture waits a second for the preview
        JpegCamera camera = (JpegCamera) shadowOf(activity.camera);
        assertTrue(camera.hasRequestedAutoFocus());
        // Reporting focus success leads to takePicture, which JpegCamera answers with its JPEG.
        camera.invokeAutoFocusCallback(true, activity.camera);
        idle(100);

        List<IntruderLog.Entry> entries = new IntruderLog(context).getEntries();
        assertEquals(1, entries.size());
        assertEquals("Locked App", entries.get(0).appName);
        // The file name ends with the logged time and .jpg.
        assertTrue(entries.get(0).path.endsWith(entries.get(0).time + ".jpg"));
        assertTrue(new File(entries.get(0).path).length() > 0);
        // isNew is set, the flag the intruder list clears when opened; the lock screen itself
        // stays open.
        assertTrue(prefs.getBoolean("isNew", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fakeCoverForgotAndThemeIcon() {
        prefs.edit().putBoolean("isFakeCover", true).commit();
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        TextView fakeText = (TextView) activity.findViewById(R.id.textView1);
        // The fake message names the locked app by its label.
        assertEquals("Unfortunately, Locked App has stopped", fakeText.getText().toString());
        assertEquals(View.VISIBLE, fakeText.getVisibility());

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.rForget).performClick();
        Intent reset = shadow.getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("isFromReset", false));

        activity.findViewById(R.id.rlThemeIcon).performClick();
        ShadowActivity.IntentForResult theme = shadow.getNextStartedActivityForResult();
        assertEquals(BackGroundsActivity.class.getName(), theme.intent.getComponent().getClassName());
        assertTrue(theme.intent.getBooleanExtra("fromLock", false));
        // Started for a result under AppLockActivity.backgroundRequestCode, with fromLock marking
        // the lock screen as the caller.
        assertEquals(AppLockActivity.backgroundRequestCode, theme.requestCode);
    }

    static void draw(Activity activity, int... cells) {
        // Cells are numbered 0 to 8, row by row, across a 3 by 3 grid.
        View grid = activity.findViewById(R.id.lock_pattern_view);
        float w = grid.getWidth() / 3f, h = grid.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Each touch lands on a cell centre: cell 5 is column 5 % 3 = 2 and row 5 / 3 = 1, at
            // x = 2.5w and y = 1.5h.
            float x = (cells[i] % 3 + 0.5f) * w, y = (cells[i] / 3 + 0.5f) * h;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            // The gesture ends with ACTION_UP at the last cell, one millisecond after the final
            // move.
            if (i == cells.length - 1)
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_pattern_message)).getText().toString();
    }

    static Intent patternIntent(String action) {
        // An explicit intent to LockPatternActivity that carries the mode as its action.
        return new Intent(action, null, RuntimeEnvironment.getApplication(), LockPatternActivity.class);
    }

    @Test
    public void createPattern_refusesShortAndMismatched_storesConfirmed_cancelGivesCanceled() {
        LockPatternActivity activity = Robolectric.buildActivity(LockPatternActivity.class,
                patternIntent(LockPatternActivity.ACTION_CREATE_PATTERN)).setup().get();
        // Three cells are refused as too short, while four are accepted below.
        draw(activity, 0, 1, 2);
        assertEquals(activity.getString(R.string.pattern_too_short), message(activity));
        draw(activity, 0, 1, 2, 5);
        assertEquals(activity.getString(R.string.pattern_draw_again), message(activity));
        draw(activity, 0, 1, 2, 4);
        // 0124 differs from the first drawing, 0125, so it is refused and nothing is stored.
        assertEquals(activity.getString(R.string.pattern_mismatch), message(activity));
        assertFalse(activity.isFinishing());
        assertNull(prefs.getString("pattern", null));

        // After the mismatch, this drawing starts over as a new first pattern, and the repeat
        // confirms it.
        draw(activity, 6, 4, 2, 5);
        draw(activity, 6, 4, 2, 5);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The pattern is stored as its cell numbers in drawing order.
        assertEquals("6425", prefs.getString("pattern", null));

        LockPatternActivity cancelled = Robolectric.buildActivity(LockPatternActivity.class,
                patternIntent(LockPatternActivity.ACTION_CREATE_PATTERN)).setup().get();
        draw(cancelled, 0, 1, 2, 5);
        // Backing out after one drawing cancels and keeps the stored 6425.
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals("6425", prefs.getString("pattern", null));
    }

    @Test
    public void comparePattern_overLockedApp_andFromSettings() {
        prefs.edit().putString("pattern", "0125").putBoolean("isPattern", true).commit();
        LockPatternActivity activity = Robolectric.buildActivity(LockPatternActivity.class,
                patternIntent(LockPatternActivity.ACTION_COMPARE_PATTERN)).setup().get();
        draw(activity, 0, 1, 2, 4);
        assertEquals(activity.getString(R.string.pattern_wrong), message(activity));
        assertFalse(activity.isFinishing());
        // A wrong pattern keeps the package locked.
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
        draw(activity, 0, 1, 2, 5);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The matching pattern finishes with RESULT_OK and unlocks the package.
        assertFalse(MyAppLockService.lockedPackages.contains(PKG));

        // Checking the old pattern from the settings leaves the lock service's packages alone.
        MyAppLockService.lockedPackages.add(PKG);
        Intent fromSettings = patternIntent(LockPatternActivity.ACTION_COMPARE_PATTERN)
                .putExtra("isStealthMode", false).putExtra("fromReset", true);
        LockPatternActivity settings = Robolectric.buildActivity(LockPatternActivity.class, fromSettings).setup().get();
        draw(settings, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(MyAppLockService.lockedPackages.contains(PKG));
    }
}
