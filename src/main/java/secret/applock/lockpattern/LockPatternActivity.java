/*
 * Works in one of two modes chosen by the intent action. When creating, createPattern requires two
 * matching drawings of at least MIN_DOTS cells; when comparing, comparePattern checks a drawing
 * against PREF_PATTERN. LockPatternView reports each finished drawing to onPatternDetected, which
 * routes it by the comparing flag. After a match the extras decide the side effect: turning on a
 * radio, removing the locked package from one service's set, or nothing when opened with
 * "fromReset".
 */
package secret.applock.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.R;

import java.util.List;

import calculator.applock.AppUtils;
import calculator.applock.MyAppLockService;
import calculator.applock.WindowChangeDetectingService;

/**
 * The pattern screen. ACTION_CREATE_PATTERN asks for a new pattern twice and stores it;
 * ACTION_COMPARE_PATTERN checks a drawing against the stored one. Both answer RESULT_OK on
 * success. Opened by a lock service over a locked app (no "fromReset"), a right pattern lets the
 * app through, or switches on the locked Wifi or Bluetooth ("wifiLock"/"btLock"), as the PIN screen does.
 */
public class LockPatternActivity extends Activity {
    public static final String ACTION_CREATE_PATTERN = "secret.applock.lockpattern.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "secret.applock.lockpattern.COMPARE_PATTERN";
    /** The stored pattern: its cell numbers 0-8 in drawing order, e.g. "0125". */
    public static final String PREF_PATTERN = "pattern";
    /**
     * When creating, a shorter first drawing is refused; comparing has no such limit.
     */
    static final int MIN_DOTS = 4;

    SharedPreferences prefs;
    TextView messageText;
    LockPatternView patternView;
    boolean comparing;
    boolean fromAccess;
    boolean fromReset;
    /**
     * The first drawing in create mode, held until the second arrives; null means the next drawing
     * is the first.
     */
    String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        messageText = (TextView) findViewById(R.id.tv_pattern_message);
        patternView = (LockPatternView) findViewById(R.id.lock_pattern_view);
        // Any action other than ACTION_COMPARE_PATTERN, including no action, means create mode.
        comparing = ACTION_COMPARE_PATTERN.equals(getIntent().getAction());
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        fromReset = getIntent().getBooleanExtra("fromReset", false);
        if (comparing) {
            // The intent extra decides if present; otherwise the stored "stealthMode" preference
            // does.
            patternView.setInStealthMode(getIntent().getBooleanExtra("isStealthMode",
                    prefs.getBoolean("stealthMode", false)));
            messageText.setText(R.string.pattern_draw_to_unlock);
        } else {
            messageText.setText(R.string.pattern_draw_new);
        }
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<Integer> pattern) {
                if (comparing)
                    comparePattern(pattern);
                else
                    createPattern(pattern);
            }
        });
    }

    /**
     * Joins the cell numbers with no separator, so cells 0, 1, 2, 5 give "0125". Each cell is a
     * single digit from 0 to 8, so the string maps back to one pattern.
     */
    static String patternToString(List<Integer> pattern) {
        StringBuilder builder = new StringBuilder();
        for (int cell : pattern)
            builder.append(cell);
        return builder.toString();
    }

    void createPattern(List<Integer> pattern) {
        String drawn = patternToString(pattern);
        if (firstPattern == null) {
            // Length is checked only on the first drawing; the second only has to match, which
            // implies the same length.
            if (pattern.size() < MIN_DOTS) {
                messageText.setText(R.string.pattern_too_short);
            } else {
                firstPattern = drawn;
                messageText.setText(R.string.pattern_draw_again);
            }
        } else if (firstPattern.equals(drawn)) {
            // commit writes synchronously, so the pattern is stored before RESULT_OK goes back.
            prefs.edit().putString(PREF_PATTERN, drawn).commit();
            setResult(RESULT_OK);
            finish();
            // Returning here skips clearPattern, since the activity is finishing.
            return;
        } else {
            // A mismatch starts over from the first drawing.
            firstPattern = null;
            messageText.setText(R.string.pattern_mismatch);
        }
        // Every path that keeps the screen open clears the drawing for the next try.
        patternView.clearPattern();
    }

    void comparePattern(List<Integer> pattern) {
        // With no stored pattern the preference is null, so no drawing matches.
        if (!patternToString(pattern).equals(prefs.getString(PREF_PATTERN, null))) {
            messageText.setText(R.string.pattern_wrong);
            patternView.clearPattern();
            return;
        }
        boolean wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        // A radio lock is handled before the app-lock branches, so unlocking a radio never touches
        // the locked-package sets. enableRadio gets wifiLock as its flag, which is true when Wifi
        // was the lock.
        if (wifiLock || getIntent().getBooleanExtra("btLock", false)) {
            AppUtils.enableRadio(this, wifiLock);
        } else if (!fromReset) {
            if (fromAccess) {
                // "fromAccess" selects WindowChangeDetectingService's set. Otherwise
                // MyAppLockService's set is used, and only when both of its fields are non-null.
                // Removing the package lets the app through.
                WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.lockedPackage);
            } else if (MyAppLockService.lockedPackage != null && MyAppLockService.lockedPackages != null) {
                MyAppLockService.lockedPackages.remove(MyAppLockService.lockedPackage);
            }
        }
        setResult(RESULT_OK);
        finish();
        // Set right after finish so this screen closes with the fade-out animation.
        overridePendingTransition(0, R.anim.lock_fade_out);
    }

    /**
     * Over a locked app, back leaves to the home screen as the PIN screen does; otherwise it
     * cancels (RESULT_CANCELED).
     */
    @Override
    public void onBackPressed() {
        if (comparing && !fromReset) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
    }
}
