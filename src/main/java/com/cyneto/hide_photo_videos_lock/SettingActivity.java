/*
 * Settings screen: switches and rows read and write the default SharedPreferences through one
 * shared editor. The chosen face-down action is kept in selectedPos and the matching keys, set
 * from ActionPickerDialog, the app picker or the URL dialog. The accelerometer listener acts on
 * that choice when the phone is turned screen-down. Banner and gift interstitial ads load in
 * onCreate. Once the screen stops, a one-second timer task closes it if a call is active, another
 * app is in front or the screen is off. onStart cancels that task when the screen comes back
 * first.
 */
package com.cyneto.hide_photo_videos_lock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import adapter.AppListAdapter;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.AppUtils;

import com.adfree.AdFreeChecker;
import com.gallery.config.AdConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.until.AdsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the settings rows and the checked-change listener for the
 * switches, and gets the face-down action choice back through onActionSelected. Every handler
 * writes through the single editor field created in onCreate.
 */
public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ActionPickerDialog.ActionPickerListener {
    /**
     * Static reference to the most recently created instance, set in onCreate before it is handed
     * to AppUtils.loadNightMode and DialogHelper.showPasswordHintDialog.
     */
    public static SettingActivity instance;
    RelativeLayout adFreeLayout;
    /**
     * Filled from AdFreeChecker in onCreate. While it is false, onResume hides the fingerprint row
     * and its divider view each time the screen comes back.
     */
    private Boolean adFree = false;
    private FrameLayout fingerModeLayout;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private InterstitialAd interstitialAd;
    private InterstitialAd fullGiftAd;
    private Context context;
    private Dialog closeDialog;
    private ImageView adImage;
    private Context adContext;
    private View fingerModeView;
    /**
     * Request code for SetEmailActivity. onActivityResult refreshes the shown recovery address
     * only for this code combined with RESULT_OK.
     */
    private static final int emailRequestCode = 87;

    /**
     * Registered with the accelerometer only while faceDownEnabled is true (in onCreate, onResume
     * and the face switch handler), and unregistered again in onStop.
     */
    private SensorEventListener faceDownListener = new FaceDownSensorListener();
    TextView intervalText;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    SwitchCompat nightSwitch;
    SwitchCompat fingerSwitch;
    SwitchCompat equalSwitch;
    SwitchCompat faceDownSwitch;
    ToggleButton stealthToggle;
    View nightModeView;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    TextView actionText;
    String selectedPackage;
    String selectedUrl;
    TextView emailText;
    /**
     * Set true after an app is picked or a face-down URL is opened, and set false on an invalid
     * URL or on Cancel. onActionSelected reads it right after opening a picker dialog.
     */
    boolean actionChosen = false;
    boolean hasSensor;
    Sensor accelerometer;
    SensorManager sensorManager;
    /**
     * Set when the first face-down reading arrives and cleared nowhere in this class, so the
     * chosen action fires at most once for each activity instance.
     */
    boolean faceDownTriggered;
    boolean faceDownEnabled;
    /**
     * Created in onStop and cancelled in onStart, so the lock check only runs if the screen stays
     * stopped for the whole one-second delay.
     */
    Timer checkAppLockTimer;
    public int pendingAction;
    String pendingUrl;
    /**
     * Index of the face-down action: 0 goes to the home screen, 1 launches the saved package and 2
     * opens the saved URL. It is persisted under "selectedPos" and restored in onCreate.
     */
    public int selectedPos;
    int pendingMode;
    private static String cachedTitle;
    private static String cachedSubtitle;
    private static String cachedLabel = "";

    @Override
    public void onStart() {
        super.onStart();
        // Coming back before the one-second delay passes cancels the pending AppLockCheckTask, so
        // returning from a child screen does not close this one.
        if (checkAppLockTimer != null) {
            checkAppLockTimer.cancel();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Sensor updates stop whenever the screen is no longer visible, and onResume registers the
        // listener again.
        if (faceDownEnabled) {
            sensorManager.unregisterListener(faceDownListener);
        }
        // A fresh Timer is built on every stop because a cancelled java.util.Timer cannot schedule
        // new tasks.
        if (telephonyManager != null) {
            checkAppLockTimer = new Timer();
            checkAppLockTimer.schedule(new AppLockCheckTask(), 1000);
        }
    }

    /**
     * Shows the clicked view's String tag as a long toast. It is attached to the fingerprint row
     * when the switch has to stay disabled.
     */
    View.OnClickListener tagToastListener = new TagToastListener();


    @Override
    protected void onPause() {
        // The exit animation is set before pausing, so leaving this screen plays R.anim.exit.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (faceDownEnabled) {
            sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Checked on every resume rather than once, so the fingerprint row and its divider stay
        // hidden for users without ad-free status.
        if (!adFree) {
            fingerModeLayout.setVisibility(View.GONE);
            fingerModeView.setVisibility(View.GONE);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // instance must be assigned before AppUtils.loadNightMode(instance) runs further down.
        instance = this;
        adContext = this;
        loadBannerAd();

        adImage = (ImageView) findViewById(R.id.img_ads);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullGiftAd();
            }
        });
        // Must run after adImage is looked up, because it hides that icon immediately and its ad
        // listener toggles the icon's visibility.
        loadFullGiftAd();

        adFree = AdFreeChecker.isAdFree(this);
        fingerModeLayout = (FrameLayout) findViewById(R.id.rlFingerMode);
        fingerModeView = findViewById(R.id.vfinger);

        findViewById(R.id.toolbar1).setBackgroundColor(getResources().getColor(com.cyneto.hide_photo_videos_lock.R.color.toolbar_color_unselected));

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        nightModeView = findViewById(R.id.viewNightMode);
        adFreeLayout = (RelativeLayout) findViewById(R.id.rlAdFree);
        adFreeLayout.setOnClickListener(this);
        // The stored default for "hideAd" is true, so the ad-free row stays hidden unless false
        // has been saved and AdConfig.adsEnabled is on.
        if (prefs.getBoolean("hideAd", true) || !AdConfig.adsEnabled) {
            adFreeLayout.setVisibility(View.GONE);
        }
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rlNightMode).setOnClickListener(this);
        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rlEqual).setOnClickListener(this);

        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);
        findViewById(R.id.fr_rate).setOnClickListener(this);

        nightSwitch = (SwitchCompat) findViewById(R.id.night_btn);
        AppUtils.loadNightMode(instance);
        // loadNightMode fills AppUtils.isNightMode, which is read here. The listener is attached
        // only afterwards, so restoring the saved state does not write it back or start the fade
        // animation.
        nightSwitch.setChecked(AppUtils.isNightMode);

        nightModeView.setVisibility(View.GONE);
        AppUtils.applyNightMode(nightModeView);

        // This switch gets its change listener only in the enrolled-fingerprint branch below. In
        // every other branch toggling it never stores "isFinger".
        fingerSwitch = (SwitchCompat) findViewById(R.id.finger_btn);
        nightSwitch.setOnCheckedChangeListener(this);

        faceDownSwitch = (SwitchCompat) findViewById(R.id.face_btn);
        faceDownEnabled = prefs.getBoolean("faceDown", false);

        // The saved value is restored before the listener is attached, so restoring does not
        // re-commit "faceDown" or register the sensor a second time.
        faceDownSwitch.setChecked(faceDownEnabled);
        faceDownSwitch.setOnCheckedChangeListener(this);

        equalSwitch = (SwitchCompat) findViewById(R.id.equal_btn);
        equalSwitch.setChecked(prefs.getBoolean("needEqual", false));
        equalSwitch.setOnCheckedChangeListener(this);

        ((TextView) findViewById(R.id.tvQue)).setText(prefs
                .getString("seq_question", "Doesn't save any question yet."));
        ((TextView) findViewById(R.id.tvAns)).setText(prefs.getString("seq_answer", "default"));

        // There are three outcomes. Below API M or with no fingerprint hardware, the switch is
        // disabled and a row tap toasts the hardware message. With no secure lock screen or no
        // enrolled print, the switch is disabled with the "set at least" message. Otherwise a row
        // tap flips the switch and the saved "isFinger" value is restored.
        View fingerModeRow = findViewById(R.id.rlFingerMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager =
                    (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            if (fingerprintManager != null) {
                if (!fingerprintManager.isHardwareDetected()) {
                    fingerSwitch.setClickable(false);
                    fingerSwitch.setEnabled(false);
                    fingerModeRow.setTag(getResources().getString(R.string.suitable_fingerPrint_hardware));
                    fingerModeRow.setOnClickListener(tagToastListener);

                } else {
                    if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                        fingerModeRow.setTag(getResources().getString(R.string.please_set_atLeast));
                        fingerModeRow.setOnClickListener(tagToastListener);
                        fingerSwitch.setClickable(false);
                        fingerSwitch.setEnabled(false);
                    } else {
                        fingerModeRow.setOnClickListener(this);
                        fingerSwitch.setChecked(prefs.getBoolean("isFinger", false));
                        fingerSwitch.setOnCheckedChangeListener(this);
                    }
                }
            }
        } else {
            fingerSwitch.setClickable(false);
            fingerSwitch.setEnabled(false);
            fingerModeRow.setTag(getResources().getString(R.string.suitable_fingerPrint_hardware));
            fingerModeRow.setOnClickListener(tagToastListener);
        }

        emailText = (TextView) findViewById(R.id.textView5);
        emailText.setText(prefs.getString("regEmail", getResources().getString(R.string.you_did_not_set_any_emailId_to_recover_password)));
        intervalText = (TextView) findViewById(R.id.tvIntervalTime);
        actionText = (TextView) findViewById(R.id.tvFDAction);
        // Falls back to 2 seconds when no interval is stored. The interval dialog only ever stores
        // values from its own table.
        intervalText.setText(prefs.getInt("interval", 2) + " sec");
        selectedPos = prefs.getInt("selectedPos", 0);
        // selectedPos 0 shows the close-app label. A value of 1 appends the saved app name to the
        // another-app label, and any other value appends the saved URL to the website label.
        actionText.setText(selectedPos == 0 ? getResources().getString(R.string.action_close_app) : selectedPos == 1 ?
        		getResources().getString(R.string.action_another_app) + prefs.getString("app_name", "") :
                getResources().getString(R.string.action_website) + prefs.getString("URL_Name", ""));
        // hasSensor is true only when at least one accelerometer is reported, and the first one in
        // the list is used. If getting the service throws, hasSensor stays false.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (list.size() > 0) {
                hasSensor = true;
                accelerometer = list.get(0);
            } else {
                hasSensor = false;
            }
        } catch (Exception ex) {
            // Without a sensor service face-down detection stays unavailable
        }

        // Face-down detection starts immediately when it was left enabled on a previous visit.
        if (faceDownEnabled) {
            sensorManager.registerListener(faceDownListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Shows the gift interstitial only once it has loaded; a tap that comes earlier does nothing.
     */
    public void showFullGiftAd() {
        if (fullGiftAd != null && fullGiftAd.isLoaded()) {
            fullGiftAd.show();
        }
    }

    /**
     * The gift icon stays hidden until an ad has loaded and is hidden again after a failed load.
     * After the ad is closed a new request starts, so the icon reappears when the next ad is
     * ready.
     */
    private void loadFullGiftAd() {
        adImage.setVisibility(View.GONE);
        fullGiftAd = AdsUtils.createInterstitial(adContext, fullGiftAd, getString(R.string.full_gift_applock_setting));
        fullGiftAd.setAdListener(new AdListener() {


                @Override
                public void onAdLoaded() {
                    adImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }


                @Override
                public void onAdClosed() {
                    adImage.setVisibility(View.GONE);
                    fullGiftAd.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adImage.setVisibility(View.GONE);
                }
            }

        );
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // This row opens the close confirmation dialog rather than any rating screen.
            case R.id.fr_rate:
                showCloseDialog();
                break;
            case R.id.btnApplocksettings:

                startActivity(new Intent(
                        getApplicationContext(),
                        ApplockSettingActivity.class));
                overridePendingTransition(R.anim.activitychange,
                                android.R.anim.fade_out);
                break;

            case R.id.rlBack:
                onBackPressed();
                break;

            case R.id.rl_changePassword:
                startActivity(new Intent(getApplicationContext(), ChangePasscodeActivity.class));
                overridePendingTransition(R.anim.activitychange, 0);
                break;
            case R.id.rlNightMode:
                // Row taps only flip the switch; persisting the value and any side effects happen
                // in onCheckedChanged.
                nightSwitch.setChecked(!(nightSwitch.isChecked()));
                break;

            case R.id.rlEqual:
                equalSwitch.setChecked(!(equalSwitch.isChecked()));
                break;
            case R.id.rlAdFree:

                break;

            case R.id.rlHint:
                DialogHelper.showPasswordHintDialog(instance);
                break;

            case R.id.rlFingerMode:
                fingerSwitch.setChecked(!fingerSwitch.isChecked());
                break;

            case R.id.rlFaceDown:
                faceDownSwitch.setChecked(!faceDownSwitch.isChecked());
                break;

            case R.id.rlFaceDownAction:
                // The current selectedPos is passed as "position" so the picker dialog can
                // preselect it; the result comes back through onActionSelected.
                FragmentManager fm = getFragmentManager();
                ActionPickerDialog pickerDialog = new ActionPickerDialog();
                Bundle args = new Bundle();
                args.putInt("position", selectedPos);
                pickerDialog.setArguments(args);
                pickerDialog.show(fm, "alert_dialog_radio");
                break;

            case R.id.rl_interval:
                showIntervalDialog();
                break;

            case R.id.rl_uninstall_protection:
                // Stores "isNew" as false and commits it before opening the uninstall protection
                // screen.
                editor.putBoolean("isNew", false);
                editor.commit();
                startActivity(new Intent(getApplicationContext(), UninstallProtectionActivity.class));
                break;

            case R.id.rl_rateApp:
                // Opens the store's web listing for this package. Unlike RatingListener, this path
                // has no market: URI attempt and no fallback.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/apps/details?id="
                                + getPackageName())));
                break;

            case R.id.rl_recovery:
                // The "fromReset" extra is set and the result is routed back to onActivityResult
                // under emailRequestCode.
                Intent intent = new Intent(getApplicationContext(), SetEmailActivity.class);
                intent.putExtra("fromReset", true);
                startActivityForResult(intent, emailRequestCode);
                overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
                break;

            default:
                break;
        }
    }

    /**
     * Builds an untitled borderless dialog from close_dialog. All three buttons share one
     * CloseDialogListener, which dismisses whatever closeDialog holds, so the field must refer to
     * the dialog being shown.
     */
    public void showCloseDialog() {
        closeDialog = new Dialog(this, R.style.Dialog_No_Border);
        closeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);

        View dialogView = inflater.inflate(R.layout.close_dialog, null);
        Button yes = (Button) dialogView.findViewById(R.id.cadbtnYes);
        Button no = (Button) dialogView.findViewById(R.id.cadbtnNo);
        Button more = (Button) dialogView.findViewById(R.id.cadbtnMore);

        CloseDialogListener listener = new CloseDialogListener();

        yes.setOnClickListener(listener);
        no.setOnClickListener(listener);
        more.setOnClickListener(listener);

        closeDialog.setContentView(dialogView);
        closeDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch stages its own key in the editor, and the single commit after the switch
        // persists it. The face_btn branches also commit on their own.
        switch (buttonView.getId()) {
            case R.id.equal_btn:
                editor.putBoolean("needEqual", isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.remember_to_press),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.finger_btn:
                editor.putBoolean("isFinger", isChecked);
                if (!isChecked) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fingerprint_disabled), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.fingerprint_enabled_for_calculator), Toast.LENGTH_SHORT).show();
                }
                    break;
            case R.id.face_btn:

                if (isChecked) {
                    // With no accelerometer the switch is turned back off. That re-enters this
                    // method with false, which stores "faceDown" as false and unregisters the
                    // listener.
                    if (!hasSensor) {
                        Toast.makeText(getApplicationContext(), getString(R.string.accelerometer_sensor),
                                Toast.LENGTH_LONG).show();
                        faceDownSwitch.setChecked(false);
                        break;
                    } else {
                        editor.putBoolean("faceDown", true);
                        editor.commit();
                        faceDownEnabled = true;
                        sensorManager.registerListener(faceDownListener, accelerometer,
                                SensorManager.SENSOR_DELAY_NORMAL);
                    }
                } else {
                    editor.putBoolean("faceDown", false);
                    editor.commit();
                    faceDownEnabled = false;
                    sensorManager.unregisterListener(faceDownListener);
                }
                break;

            case R.id.night_btn:
                // The static flag is updated immediately, so code that reads AppUtils.isNightMode
                // sees the change without reloading preferences.
                AppUtils.isNightMode = isChecked;
                editor.putBoolean("isNightMode", isChecked);
                if (!isChecked) {
                    // Turning night mode off only fades the overlay to transparent. Turning it on
                    // makes the view VISIBLE first, because onCreate starts it as GONE.
                    nightModeView.animate().alpha(0);
                } else {
                    nightModeView.setVisibility(View.VISIBLE);
                    nightModeView.animate().alpha(1);
                }
                break;

            case R.id.stealth_btn:
                // Stores "stealthMode" whenever a view with the stealth_btn id reports a change to
                // this listener.
                editor.putBoolean("stealthMode", isChecked);
                break;

            default:
                break;
        }

        editor.commit();
    }

    /* Sensor Listeners for Face Down Sensors */
    class FaceDownSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the acceleration along the device's z axis in m/s². At rest it reads
            // about +9.8 with the screen up and about -9.8 with the screen down, so only the range
            // -10 to -9 counts as face down, and face up does nothing.
            float z = event.values[2];
            if (z > 9 && z < 10) {

            } else if (z > -10 && z < -9) {

                // The guard stops the action from repeating on every sensor event while the phone
                // keeps lying face down.
                if (!faceDownTriggered) {
                    faceDownTriggered = true;
                    // These are separate ifs, but each selectedPos value matches only one of them.
                    // The website branch assigns 2 again, so the later checks still fail.
                    if (selectedPos == 1) {
                        // Launches the package saved under "Package_Name" by showAppPicker.
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }

                    if (selectedPos == 2) {
                        selectedUrl = prefs.getString("URL_Name", null);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedUrl));
                        startActivity(browserIntent);
                        actionChosen = true;
                        selectedPos = 2;
                    }

                    if (selectedPos == 0) {
                        // A home intent with FLAG_ACTIVITY_NEW_TASK brings up the launcher, which
                        // moves this app into the background.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * A rating of 3 or more first tries the store app through a market: URI and falls back to the
     * web listing when no activity handles it. Lower ratings do nothing.
     */
    class RatingListener implements RatingBar.OnRatingBarChangeListener {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (rating >= 3) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + getApplicationContext().getPackageName())));
                }
            }
        }
    }

    /**
     * Yes dismisses the dialog and finishes this activity. No only dismisses it, and More
     * dismisses it and then opens the developer's store page.
     */
    class CloseDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.cadbtnYes:
                    closeDialog.dismiss();
                    finish();
                    break;

                case R.id.cadbtnNo:
                    closeDialog.dismiss();
                    break;

                case R.id.cadbtnMore:
                    closeDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the email screen reloads "regEmail"; any other result keeps the
        // text already shown.
        if (requestCode == emailRequestCode) {
            if (resultCode == RESULT_OK) {
                emailText.setText(prefs.getString("regEmail", getResources()
                        .getString(R.string.you_did_not_set_any_emailId_to_recover_password)));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets other code persist edits staged through this activity's shared editor.
     */
    public void commitPrefs() {
        editor.commit();
    }

    class TagToastListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Casts the tag to String, so any view using this listener must carry a String tag.
            Toast.makeText(getApplicationContext(), (String) v.getTag(), Toast.LENGTH_LONG).show();
        }

    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActionSelected(int which) {
        // Option 0 is saved right away. Options 1 and 2 only open dialogs, and those dialogs
        // return before the user picks. The actionChosen checks below therefore read the value
        // left by an earlier choice, while the dialogs persist the new one themselves.
        pendingAction = which;
        switch (which) {
            case 0: //close
                selectedPos = 0;
                // "CloseAppIns" is stored as "CLS_APP" along with selectedPos 0.
                editor.putString("CloseAppIns", "CLS_APP");
                editor.putInt("selectedPos", selectedPos);
                editor.commit();
                actionText.setText(getResources().getString(R.string.action_close_app));
                break;

            case 1: //other app
                showAppPicker();
                if (actionChosen) {
                    pendingAction = selectedPos;
                } else {
                    pendingAction = which;
                }
                break;

            case 2: //other website
                showUrlDialog();
                if (actionChosen) {
                    pendingAction = selectedPos;
                } else {
                    pendingAction = which;
                }
                break;

            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showUrlDialog() {
        AlertDialog.Builder alertDialog;

        // Uses the Material light alert theme on API 21 and above and the default builder theme
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }

        alertDialog.setTitle(getString(R.string.new_website));
        // The buttons start with null listeners and get real ones in onShow. Setting them after
        // the dialog is shown replaces the built-in auto-dismiss, so an invalid URL leaves the
        // dialog open.
        alertDialog.setMessage(getString(R.string.enter_your_url_here)).setPositiveButton(getString(R.string.confirm), null).setNegativeButton(getString(R.string.cancel), null);
        // Back and outside taps cannot close the dialog; only Confirm with a valid URL or Cancel
        // closes it.
        alertDialog.setCancelable(false);

        final EditText editTxt = new EditText(getApplicationContext());
        editTxt.setTextColor(Color.BLACK);
        editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final AlertDialog dialogInput = alertDialog.create();
        dialogInput.setView(editTxt);
        dialogInput.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button positiveButton = dialogInput.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = editTxt.getEditableText().toString();
                        boolean isValid = Patterns.WEB_URL.matcher(url).matches();
                        if (isValid) {
                            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                url = "http://" + url;
                            }
                            pendingUrl = url;
                            dialog.dismiss();
                            selectedPos = 2;
                            editor.putString("URL_Name", pendingUrl);
                            editor.putInt("selectedPos", selectedPos);
                            editor.commit();
                            actionText.setText(getResources().getString(R.string.action_website) + url);
                        } else {
                            // The dialog stays open so the user can correct the text, and
                            // actionChosen is cleared.
                            Toast.makeText(getApplicationContext(), "INVALID URL", Toast.LENGTH_SHORT).show();
                            actionChosen = false;
                            pendingAction = 2;
                        }
                        pendingMode = 2;

                    }
                });
                Button negativeButton = dialogInput.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInput.dismiss();
                        actionChosen = false;
                    }
                });
            }
        });
        dialogInput.show();
    }

    public void showAppPicker() {
        // The adapter gets the launchable apps from getLaunchableApps, collected on the calling
        // thread each time the picker opens.
        final AppListAdapter adapter = new AppListAdapter(
                SettingActivity.this, getLaunchableApps(SettingActivity.this),
                getPackageManager());

        final Dialog listDialog = new Dialog(SettingActivity.this);
        listDialog.setContentView(R.layout.app_layout);
        ListView lv = (ListView) listDialog.findViewById(R.id.lvApp);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v,
                                    int position, long id) {

                // Takes the tapped row's ApplicationInfo, then saves its package name and label
                // and sets selectedPos to 1 in a single commit.
                ApplicationInfo appInfo = (ApplicationInfo) ((AppListAdapter) adapterView
                        .getAdapter()).getItem(position);
                selectedPackage = appInfo.packageName;
                editor.putString("Package_Name", selectedPackage);
                editor.putString("app_name", appInfo.loadLabel(
                        getPackageManager()).toString());
                actionChosen = true;
                selectedPos = 1;
                editor.putInt("selectedPos", selectedPos);
                editor.commit();
                pendingMode = 1;
                listDialog.dismiss();
                // Reads back the app label committed a few lines above to rebuild the action text.
                actionText.setText(getResources().getString(R.string.action_another_app) + prefs.getString("app_name", ""));
            }
        });

        listDialog.show();
    }

    /**
     * Keeps only installed apps for which PackageManager returns a launch intent, in the order
     * they were reported. Packages without a launcher entry are left out.
     */
    public List<ApplicationInfo> getLaunchableApps(Context context) {
        List<ApplicationInfo> mAppList = new ArrayList<ApplicationInfo>();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appl = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : appl) {
            if (pm.getLaunchIntentForPackage(ai.packageName) != null) {
                mAppList.add(ai);
            }
        }
        return mAppList;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showIntervalDialog() {
        // Labels and second values are paired by index; for example, choosing "1 min" at index 6
        // shows that label and stores 60 under "interval".
        final CharSequence[] items = {"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        final int[] values = {1, 2, 4, 8, 20, 40, 60};
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }

        alertDialog.setTitle(getString(R.string.select_slideshow_interval));
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                intervalText.setText(items[i]);
                editor.putInt("interval", values[i]);
                editor.commit();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Runs on the Timer's thread one second after onStop. During a call, or when another package
     * is in the foreground, it finishes MainActivity.currentActivity and this screen.
     */
    class AppLockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                // The call check and the screen check are independent, so both can match and
                // finish can be called twice in one run.
                if (AppUtils.isInCall(telephonyManager)
                        || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    if (MainActivity.currentActivity != null) {
                        MainActivity.currentActivity.finish();
                    }
                    finish();
                }

                // When the screen is off, CalculatorActivity is started before the other screens
                // are finished. Any exception is only printed.
                if (!AppUtils.isScreenOn(powerManager)) {
                    startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                    if (MainActivity.currentActivity != null) {
                        MainActivity.currentActivity.finish();
                    }
                    finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The banner view becomes visible only once an ad has loaded; the listener is attached after
     * the request is sent.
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

    /**
     * Does nothing unless interstitialAd is set and already loaded.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Shows the interstitial as soon as it finishes loading.
     */
    class InterstitialLoadListener extends AdListener {
        @Override
        public void onAdLoaded() {
            showInterstitialAd();
        }
    }

    public void onError(int code, Throwable e) {
    }
}
