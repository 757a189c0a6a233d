/*
 * Settings screen for the app lock: onCreate reads each option from the default SharedPreferences
 * into switches and text views, and every switch or dialog writes its change back at once through
 * one shared editor. Lock-type changes go through startActivityForResult to the passcode and
 * pattern screens, and onActivityResult stores isPattern and swaps the visible rows. The freeze
 * and relock dialogs, uninstall protection and the accessibility option reach the lock services
 * through preferences, broadcasts and the static lockedPackages sets. The lifecycle methods
 * register the face-down accelerometer listener and refresh the accessibility state. After onStop,
 * a timer closes the app's screens when another app, a call or a screen-off takes over. Banner and
 * interstitial ads load alongside the settings.
 */
package calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyneto.hide_photo_videos_lock.AlarmReciever;
import com.cyneto.hide_photo_videos_lock.AppIntruderActivity;
import com.cyneto.hide_photo_videos_lock.CalculatorActivity;
import com.cyneto.hide_photo_videos_lock.CoverActivity;
import com.cyneto.hide_photo_videos_lock.DialogHelper;
import com.cyneto.hide_photo_videos_lock.MainActivity;
import com.cyneto.hide_photo_videos_lock.R;
import com.cyneto.hide_photo_videos_lock.SettingActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.until.AdsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

public class ApplockSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Static handle set in onCreate. The onStop timer passes it to AppUtils.getForegroundPackage,
     * and it is the context for the lock-type dialog and the password toast.
     */
    public static ApplockSettingActivity instance;
    /**
     * Action for the face-down gesture, read from selectedPos. 0 opens the home screen, 1 launches
     * the package stored under Package_Name, and 2 opens the URL stored under URL_Name. Any other
     * value does nothing.
     */
    public int faceDownAction;
    /**
     * One editor shared by every handler on this screen. Each handler calls commit right after its
     * put, so the value is written synchronously before the handler returns.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    SwitchCompat soundSwitch, vibrateSwitch, stealthSwitch, uninstallSwitch, lockNewSwitch;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Set by the first face-down reading. Once it is true, later readings are ignored, so the
     * chosen action runs at most once for this activity instance.
     */
    boolean sensorFired;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    TextView accessibilityText, freezeTimeText, immediatelyText, lockTypeText;
    View patternLayout, passcodeLayout, nightModeView;
    String urlName;
    /**
     * accessibilityEnabled is re-read in onCreate and onStart, and it decides whether lock changes
     * are sent as refresh broadcasts or by starting MyAppLockService. waitingForAccessibility is
     * set just before system accessibility settings open, so the onStop timer leaves the screens
     * open while the user is there. The next onStart clears it.
     */
    boolean accessibilityEnabled, waitingForAccessibility;
    private Context context;
    private InterstitialAd fullScreenAd;
    private ImageView adImage;
    private InterstitialAd introAd;
    private AdsUtils adsUtils;
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            try {
                // values[2] is acceleration on the axis out of the screen, in m/s². Gravity is
                // about 9.8, so a phone lying screen-up reads near +9.8 and one lying screen-down
                // reads near -9.8.
                float z = event.values[2];
                // Device lying face down
                if (!(z > 9.0f && z < 10.0f) &&
                        z > -10.0f && z < -9.0f && !sensorFired) {
                    // Only readings strictly between -10 and -9 reach this point: -9.8 passes,
                    // while a tilted -8.5 or a screen-up 9.8 do not. The flag is raised before the
                    // action, so readings that arrive while the new screen is starting cannot fire
                    // it again.
                    sensorFired = true;
                    if (faceDownAction == 1) {
                        // The package comes from Package_Name, which is null if nothing was saved.
                        // Any exception from here down is swallowed by the catch below, so a
                        // failed action is silent.
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs
                                .getString("Package_Name", null));
                    }
                    if (faceDownAction == 2) {
                        urlName = prefs.getString("URL_Name", null);
                        // Uri.parse fails on a null URL_Name, and startActivity throws if no app
                        // handles the URL. Both are caught below and ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                (urlName)));
                    }
                    if (faceDownAction == 0) {
                        // Home intent. FLAG_ACTIVITY_NEW_TASK brings the launcher forward in its
                        // own task.
                        Intent intentHome = new Intent(Intent.ACTION_MAIN);
                        intentHome.addCategory(Intent.CATEGORY_HOME);
                        intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentHome);
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Request codes matched in onActivityResult: 998 confirms the current pattern before a new one
     * is drawn, 987 sets a passcode, and 654 sets a pattern. A password change uses the literal
     * 121.
     */
    private int changePatternRequestCode = 998;
    private final int setPasscodeRequestCode = 987;
    private final int setPatternRequestCode = 654;

    @Override
    protected void onPause() {
        // Sets the transition pending when this screen pauses: no enter animation (0) and
        // R.anim.exit for leaving.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_setting);
        context = this;

        // introAd is loaded here and shown through AdsUtils.showInterstitial when the intruder or
        // themes screen is opened.
        introAd = new InterstitialAd(this);
        adsUtils = new AdsUtils(this);
        adsUtils.loadInterstitial(introAd);

        loadBannerAd();
        adImage = (ImageView) findViewById(R.id.img_ads);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenAd();
            }
        });

        loadFullScreenAd();
        this.nightModeView = findViewById(R.id.viewNightMode);
        AppUtils.applyNightMode(nightModeView);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Assigned before any listener that uses instance can run.
        instance = this;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        editor = prefs.edit();
        lockTypeText = (TextView) findViewById(R.id.textView6);

        // Falls back to passcode when isPattern was never stored. The flag decides which of the
        // pattern and passcode rows is visible and what the lock-type label says.
        boolean isPattern = prefs.getBoolean("isPattern", false);
        lockTypeText.setText(isPattern ? "Pattern" : "Passcode");

        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        View lockType = findViewById(R.id.rl_LockType);

        patternLayout = findViewById(R.id.llPattern);
        passcodeLayout = findViewById(R.id.llPasscode);
        patternLayout.setVisibility(isPattern ? View.VISIBLE : View.GONE);
        passcodeLayout.setVisibility(isPattern ? View.GONE : View.VISIBLE);

        View changePattern = findViewById(R.id.rl_changePattern);
        View lockThemes = findViewById(R.id.rl_lock_themes);

        changePattern.setOnClickListener(this);
        lockType.setOnClickListener(this);
        lockThemes.setOnClickListener(this);

        this.accessibilityEnabled = AppUtils.isAccessibilityServiceEnabled(getApplicationContext());

        findViewById(R.id.rl_intruder).setOnClickListener(this);
        findViewById(R.id.rl_fakecover).setOnClickListener(this);
        findViewById(R.id.rlAccess).setOnClickListener(this);
        findViewById(R.id.rlLockNew).setOnClickListener(this);

        freezeTimeText = (TextView) findViewById(R.id.tvFreezeTime);
        immediatelyText = (TextView) findViewById(R.id.tvImmediately);

        accessibilityText = (TextView) findViewById(R.id.tvAccessibility);
        accessibilityText.setText(accessibilityEnabled ? "Enabled" : getResources().getString
                (R.string.turn_on_accessibility_service));

        // frozenTime is the clock text written by freezeUntil. It is shown only while isFrozen is
        // true; otherwise the layout's default text stays.
        if (prefs.getBoolean("isFrozen", false)) {
            freezeTimeText.setText(getString(R.string.disabled_until) + " " + prefs.getString
                    ("frozenTime", ""));
        }

        // Relock defaults to immediately when the preference was never stored.
        immediatelyText.setText(prefs.getBoolean("immediately", true) ? getResources().getString
                (R.string.immediately) : getResources().getString(R.string
                .after_screen_turns_off));
        immediatelyText.setTypeface(AppUtils.typeface);

        soundSwitch = (SwitchCompat) findViewById(R.id.sound_btn);
        vibrateSwitch = (SwitchCompat) findViewById(R.id.vib_btn);
        stealthSwitch = (SwitchCompat) findViewById(R.id.stealth_btn);

        // Each switch gets its stored state before its listener is attached, so restoring the
        // state does not write back to prefs. Sound defaults to on, and vibrate and stealth
        // default to off.
        stealthSwitch.setChecked(prefs.getBoolean("stealthMode", false));
        soundSwitch.setChecked(prefs.getBoolean("sound_flag_app", true));
        vibrateSwitch.setChecked(prefs.getBoolean("vib_flag_app", false));

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("sound_flag_app", isChecked);
                editor.commit();
            }
        });
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("vib_flag_app", isChecked);
                editor.commit();
            }
        });
        stealthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("stealthMode", isChecked);
                editor.commit();
            }
        });
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplockSettingActivity.this.onBackPressed();
            }
        });
        // Tapping a row only flips its switch. The switch's listener then stores the new value, so
        // a row and its switch cannot disagree.
        findViewById(R.id.rl_stealth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stealthSwitch.setChecked(!stealthSwitch.isChecked());
            }
        });
        findViewById(R.id.rlSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundSwitch.setChecked(!soundSwitch.isChecked());
            }
        });
        findViewById(R.id.rlVib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
            }
        });
        uninstallSwitch = (SwitchCompat) findViewById(R.id.uninstall_btn);
        // Restored before its listener is attached, so opening this screen does not rerun
        // setUninstallProtection.
        uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection", false));

        lockNewSwitch = (SwitchCompat) findViewById(R.id.lock_new_btn);
        lockNewSwitch.setChecked(prefs.getBoolean("instaLock", false));

        lockNewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("instaLock", isChecked);
                editor.commit();
            }
        });
        uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The application context is passed because setUninstallProtection is static and
                // also used outside this screen.
                setUninstallProtection(getApplicationContext(), isChecked);
            }
        });
        findViewById(R.id.rlFreeze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFreezeDialog();
            }
        });
        findViewById(R.id.rlRelock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRelockDialog();
            }
        });
        findViewById(R.id.rlUninstallProtection).setOnClickListener(this);

        // The accelerometer is registered only when the faceDown option is on. sensorManager
        // otherwise stays null, and onStop and onResume check for that before touching it. get(0)
        // throws when the device has no accelerometer, and the catch then leaves the gesture off.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager
                        .SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the full-screen ad only after it has finished loading. Taps on the gift image before
     * that do nothing.
     */
    public void showFullScreenAd() {
        if (fullScreenAd != null && fullScreenAd.isLoaded()) {
            fullScreenAd.show();
        }
    }


    /**
     * The gift image starts hidden and appears only once the ad loads. Closing the ad hides it
     * again and requests a new ad, so the image comes back when the next one is ready. A failed
     * load keeps it hidden.
     */
    private void loadFullScreenAd() {
        adImage.setVisibility(View.GONE);
        // AdsUtils.createInterstitial builds the interstitial from this screen's ad unit string.
        // The listener below is attached to the object it returns.
        fullScreenAd = AdsUtils.createInterstitial(context, fullScreenAd, getString(R.string.full_gift_applock_setting));
        fullScreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                adImage.setVisibility(View.GONE);
                fullScreenAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adImage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onStop() {
        // Face-down detection stops while the screen is not visible, and onResume registers it
        // again.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            // Close the app's screens when another app or a call takes over, and lock when the screen is off
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    try {
                        // Runs 500 ms after onStop on the Timer's own thread, which gives the next
                        // screen time to reach the foreground. If a call is active, or the
                        // foreground package is another app, and the user was not sent to
                        // accessibility settings, the main, settings, app-list and this screen are
                        // finished. The app then has to be reopened through its lock.
                        if ((AppUtils.isInCall(telephonyManager) ||
                                !AppUtils.getForegroundPackage(instance).equals(getPackageName()))
                                && !waitingForAccessibility) {
                            if (MainActivity.currentActivity != null) {
                                MainActivity.currentActivity.finish();
                            }
                            if (SettingActivity.instance != null) {
                                SettingActivity.instance.finish();
                            }
                            if (ListApplicationActivity.instance != null) {
                                ListApplicationActivity.instance.finish();
                            }
                            ApplockSettingActivity.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Checked independently of the block above. If the screen is already off, the
                    // calculator screen is started before the others finish, so it is what appears
                    // when the device is turned back on.
                    if (!AppUtils.isScreenOn(powerManager)) {
                        startActivity(new Intent(getApplicationContext(), CalculatorActivity
                                .class));
                        if (MainActivity.currentActivity != null) {
                            MainActivity.currentActivity.finish();
                        }
                        if (SettingActivity.instance != null) {
                            SettingActivity.instance.finish();
                        }
                        if (ListApplicationActivity.instance != null) {
                            ListApplicationActivity.instance.finish();
                        }
                        ApplockSettingActivity.this.finish();
                    }
                }
            }, 500);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // When the accessibility service does the locking, it is told to reload whatever settings
        // may have changed here.
        if (accessibilityEnabled) {
            sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LOCK));
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Re-read on every start because the user may have toggled the service in system settings.
        // The result is saved under isAccess for other code to read.
        accessibilityEnabled = AppUtils.isAccessibilityServiceEnabled(getApplicationContext());
        accessibilityText.setText(accessibilityEnabled ? "Enabled" : getResources().getString
                (R.string.turn_on_accessibility_service));
        editor.putBoolean("isAccess", accessibilityEnabled);
        editor.commit();
        // After a trip to accessibility settings the wait flag is cleared. If the service is now
        // on, it is asked to refresh.
        if (waitingForAccessibility) {
            waitingForAccessibility = false;
            if (accessibilityEnabled) {
                sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LOCK));
            }
        }
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Handles the rows registered with this. Rows that only toggle a switch rely on that
        // switch's listener to store the value.
        switch (v.getId()) {
            case R.id.rlLockNew:
                lockNewSwitch.setChecked(!lockNewSwitch.isChecked());
                break;
            case R.id.rlUninstallProtection:
                uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
                break;
            case R.id.rl_changePassword:
                // isFromReset marks this as a password change. Any result other than RESULT_OK
                // under 121 produces a toast in onActivityResult.
                Intent i = new Intent(getApplicationContext(), SetAppPwdActivity.class);
                i.putExtra("isFromReset", true);
                startActivityForResult(i, 121);
                break;
            case R.id.rl_changePattern:
                // The current pattern must be confirmed first. Only a RESULT_OK under
                // changePatternRequestCode goes on to openPatternSetup.
                Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this,
                        LockPatternActivity.class);
                intent.putExtra("isStealthMode", false);
                intent.putExtra("fromReset", true);
                this.startActivityForResult(intent, changePatternRequestCode);
                break;
            case R.id.rl_fakecover:
                startActivity(new Intent(getApplicationContext(), CoverActivity.class));
                break;
            case R.id.rl_intruder:
                startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
                // The interstitial is requested right after the new screen starts, so it can
                // appear over that screen.
                adsUtils.showInterstitial(introAd);
                break;
            case R.id.rl_lock_themes:
                startActivity(new Intent(getApplicationContext(),
                        BackGroundsActivity.class));
                adsUtils.showInterstitial(introAd);
                break;
            case R.id.rl_LockType:
                DialogHelper.showLockTypeDialog(instance);
                break;
            case R.id.rlAccess:
                // When the service is already on, a confirmation dialog comes up instead of
                // opening settings directly. Both paths set waitingForAccessibility before
                // leaving.
                if (accessibilityEnabled) {
                    showAccessibilityDialog();
                    return;
                }
                waitingForAccessibility = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(getApplicationContext(), getString(R.string
                        .tap_on_calculaltor), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 121) {
            // Any result other than RESULT_OK, including back, means the password was not changed.
            if (resultCode != RESULT_OK) {
                Toast.makeText(instance, getString(R.string.password_did_not_changed),
                        Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == setPasscodeRequestCode) {
            // Success stores isPattern false and shows the passcode rows. Failure only shows a
            // toast and leaves the stored lock type unchanged.
            if (resultCode != RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.unsuccessful), Toast
                        .LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.passcode_has_been_set),
                        Toast.LENGTH_LONG).show();
                editor.putBoolean("isPattern", false);
                editor.commit();
                lockTypeText.setText("Passcode");
                patternLayout.setVisibility(View.GONE);
                passcodeLayout.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == setPatternRequestCode) {
            // Mirrors the passcode case: isPattern becomes true only on RESULT_OK.
            if (resultCode == RESULT_OK) {
                editor.putBoolean("isPattern", true);
                editor.commit();
                lockTypeText.setText("Pattern");
                patternLayout.setVisibility(View.VISIBLE);
                passcodeLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.pattern_has_been_set),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.unsuccessful), Toast
                        .LENGTH_LONG).show();
            }
        } else if (requestCode == changePatternRequestCode) {
            // A confirmed old pattern leads straight to drawing a new one. A cancelled
            // confirmation changes nothing.
            if (resultCode == RESULT_OK) {
                openPatternSetup();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public starters for the setup screens. Their results come back to onActivityResult under
     * setPasscodeRequestCode or setPatternRequestCode.
     */
    public void openPasscodeSetup() {
        startActivityForResult(new Intent(getApplicationContext(), SetAppPwdActivity.class),
                setPasscodeRequestCode);
    }

    public void openPatternSetup() {
        startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity
                .class), setPatternRequestCode);
    }

    /**
     * Turns uninstall protection on or off: stores "uninstallProtection" and locks or unlocks the
     * system package installer. The uninstall switch here and UninstallProtectionActivity use it.
     */
    public static void setUninstallProtection(Context ctx, boolean isChecked) {
        // Builds its own editor from the given context, so the method works without an instance of
        // this activity.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("uninstallProtection", isChecked);
        editor.commit();
        // Uninstall protection locks the system package installer
        String pkgName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller" :
                "com.android.packageinstaller";
        // setLockState receives 1 when protection is turned on and 0 when it is turned off, for
        // the installer package chosen above.
        new AppLockManager(ctx.getApplicationContext()).setLockState(pkgName, isChecked ? 1 : 0);
        // The running service's in-memory set is updated as well, so the change takes effect
        // without a reload. MyAppLockService's set is used if it exists, otherwise
        // WindowChangeDetectingService's. If both are null, only the stored state changes.
        if (isChecked) {
            if (MyAppLockService.lockedPackages != null) {
                MyAppLockService.lockedPackages.add(pkgName);
            } else if (WindowChangeDetectingService.lockedPackages != null) {
                WindowChangeDetectingService.lockedPackages.add(pkgName);
            }
        } else {
            if (MyAppLockService.lockedPackages != null) {
                MyAppLockService.lockedPackages.remove(pkgName);
            } else if (WindowChangeDetectingService.lockedPackages != null) {
                WindowChangeDetectingService.lockedPackages.remove(pkgName);
            }
        }
    }

    public boolean isPatternLock() {
        return prefs.getBoolean("isPattern", false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showFreezeDialog() {
        // durations matches items by index, in milliseconds. Index 2 gives 10800000 ms, which is
        // three hours, so choosing it at 10:00 AM freezes the lock until 01:00 PM. Index 0 is 0
        // and never reaches freezeUntil because it returns early.
        final CharSequence[] items = {"Enable App Lock", "Disable for 1 hour", "Disable for 3 hour",
                "Disable for 6 hour", "Disable for 9 hour", "Disable for 12 hour"};
        final long[] durations = {
                0,
                3600000,
                10800000,
                21600000,
                32400000,
                43200000
        };
        AlertDialog.Builder builder;
        // The Material light alert theme is used only on Lollipop and later. Older devices get the
        // default dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.set_time));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int index) {
                if (index == 0) {
                    // Rebuilds the same PendingIntent that freezeUntil uses (request code 1,
                    // AlarmReciever, FLAG_UPDATE_CURRENT), so it matches the pending alarm. Both
                    // the intent and the alarm are then cancelled.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext
                            (), 1, new Intent(getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntent.cancel();
                    ((AlarmManager) getApplicationContext().getSystemService(Context
                            .ALARM_SERVICE)).cancel(pendingIntent);
                    freezeTimeText.setText(getString(R.string.app_lock_enabled));
                    editor.putBoolean("startApplock", true);
                    editor.putBoolean("isFrozen", false);
                    editor.commit();

                    // Without the accessibility service, locking depends on MyAppLockService, so
                    // it is started again and told to start. With it, it is told to refresh.
                    if (!accessibilityEnabled) {
                        startService(new Intent(getApplicationContext(), MyAppLockService.class));
                        sendBroadcast(new Intent(AppUtils.ACTION_START_SERVICE));
                        return;
                    }
                    sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LOCK));
                    return;
                }
                // Indexes 1 to 5 set the alarm to now plus the chosen duration. They then store
                // startApplock false and isFrozen true and broadcast a refresh.
                freezeUntil(System.currentTimeMillis() + durations[index]);
                editor.putBoolean("startApplock", false);
                editor.putBoolean("isFrozen", true);
                editor.commit();
                sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LOCK));
            }
        });
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showRelockDialog() {
        final CharSequence[] items = {"Immediately", "After screen turns off"};
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.re_lock_app);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int index) {
                // Only the stored flag and its label change. The behaviour of "immediately" is
                // left to whatever reads the preference.
                switch (index) {
                    case 0:
                        editor.putBoolean("immediately", true);
                        immediatelyText.setText(getResources().getString(R.string.immediately));
                        break;
                    case 1:
                        editor.putBoolean("immediately", false);
                        immediatelyText.setText(getResources().getString(R.string
                                .after_screen_turns_off));
                        break;
                }
                // One commit covers both cases. An index outside 0 and 1 commits nothing new.
                editor.commit();
            }
        });
        builder.create().show();
    }

    /**
     * Sets a wake-up alarm for AlarmReciever at untilMillis with request code 1. A new freeze
     * therefore replaces any earlier alarm with the same intent, and the enable option can cancel
     * it.
     */
    public void freezeUntil(long untilMillis) {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, untilMillis,
                PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent
                        (getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Only the clock time is kept, in 12-hour form with AM/PM, for example 01:00 PM. The date
        // is dropped, so a freeze that crosses midnight shows just the hour.
        String frozenTime = new SimpleDateFormat("hh:mm aa").format(new Date(untilMillis));
        freezeTimeText.setText(getString(R.string.disabled_until) + " " + frozenTime);
        editor.putString("frozenTime", frozenTime);
        editor.commit();
    }

    @Override
    protected void onResume() {
        try {
            // sensorManager is non-null only if onCreate set up face-down detection. This call
            // undoes the unregister done in onStop.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager
                        .SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    /**
     * Reuses the exit_dialog layout. Its confirm button sends the user to system accessibility
     * settings to turn the service off, and its cancel button just dismisses the dialog.
     */
    private void showAccessibilityDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.exit_dialog, null);
        dialog.setContentView(dialogView);

        TextView textView = (TextView) dialogView.findViewById(R.id.tv_dialogText);
        textView.setTextSize(AppUtils.getScaledTextSize(10.0F, getApplicationContext()));
        textView.setText(getString(R.string.disable_accessibily_service));

        dialogView.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving, so the onStop timer does not close the app's screens while
                // the user is in settings.
                waitingForAccessibility = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(getApplicationContext(), getString(R.string.turn_on_for_calculator)
                        , Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The banner is made visible only from onAdLoaded, so a failed request leaves it with its
     * layout visibility.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void onAdsReady() {
    }

    class AdLoadedListener extends AdListener {
        @Override
        public void onAdLoaded() {
            onAdsReady();
        }
    }
}
