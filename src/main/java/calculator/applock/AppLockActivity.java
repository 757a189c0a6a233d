/*
 * Shows a four-digit PIN lock screen over a locked app, or over the Wifi or Bluetooth switch, and
 * closes it once the PIN or a fingerprint is accepted. Keypad taps build the input string,
 * updateDots mirrors its length in four toggle dots, and verifyPassword checks it once four
 * characters are in. A match removes the locked package from the static set of the service picked
 * by the fromAccess extra and finishes. A mismatch clears the input, shakes the dots and counts a
 * failure; on the configured count, captureIntruderSelfie opens a camera, autofocuses and takes a
 * picture, and pictureCallback saves a scaled, rotated JPEG and logs it. Fingerprint unlock wraps
 * a keystore AES cipher in a CryptoObject, started in onCreate, cancelled in onPause and restarted
 * in onResume.
 */
package calculator.applock;

import android.Manifest.permission;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyneto.hide_photo_videos_lock.FingerprintAuthHandler;
import com.cyneto.hide_photo_videos_lock.IntruderLog;
import com.cyneto.hide_photo_videos_lock.R;
import com.cyneto.hide_photo_videos_lock.ResetActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * TargetApi only silences lint for the API 23 calls; createFingerprintKey and initCipher still
 * test SDK_INT at run time before touching the keystore.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AppLockActivity extends Activity {
    /**
     * Stays null unless every fingerprint check in onCreate passed and initCipher succeeded;
     * onPause and onResume test it, and its callback, before cancelling or restarting listening.
     */
    FingerprintAuthHandler fingerprintHandler;
    /**
     * Request code for BackGroundsActivity; onActivityResult reloads the background only for this
     * code together with RESULT_OK.
     */
    protected static final int backgroundRequestCode = 999;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Alias under which createFingerprintKey generates the AES key and initCipher reads it back;
     * both must use the same alias or getKey finds nothing and initCipher returns false.
     */
    private static final String KEY_ALIAS = "example_key";
    private Cipher cipher;
    /**
     * Built once in onCreate from the initialised cipher and passed again when onResume restarts
     * listening, so it must outlive pause and resume.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    SharedPreferences prefs;
    SharedPreferences.Editor prefEditor;
    /**
     * Wrong-PIN count for this activity instance only, raised in captureIntruderSelfie; it is
     * compared with ==, so the selfie fires on the attempt that reaches maxTryCount and not on
     * later ones.
     */
    private int failedAttempts;
    /**
     * Read from the "tryCount" preference with default 1, so by default the first wrong PIN
     * triggers a capture.
     */
    int maxTryCount;

    RelativeLayout mainLayout;
    /**
     * Set when a wrong PIN starts the shake and cleared in the animation's onAnimationEnd; while
     * set, keypadListener ignores taps, so digits typed during the shake never reach the freshly
     * cleared input.
     */
    private boolean inputLocked;
    Animation shakeAnimation;
    String password;
    private AdView adView;
    boolean soundEnabled;
    /**
     * The music stream's current volume as a fraction of its maximum, read once in onCreate and
     * used for both click channels. Example: volume 6 of 15 gives 0.4.
     */
    float clickVolume;
    SoundPool soundPool;
    int clickSoundId;
    /**
     * Set by the load-complete listener; every play call is skipped until then, so early taps are
     * silent rather than failing.
     */
    boolean soundLoaded;
    Vibrator vibrator;
    boolean vibrateEnabled;
    /**
     * Stream id of the last keypad click, kept so onDestroy can stop it before releasing the pool.
     */
    int soundStreamId;
    /**
     * Chooses which service's static lockedPackage and lockedPackages are read or changed:
     * WindowChangeDetectingService when true, MyAppLockService otherwise.
     */
    boolean fromAccess;
    protected int touchDownX, touchUpX;
    /**
     * Pixels a rightward swipe on the fake cover's button must span to hide the cover; 45 percent
     * of the button width once laid out, or 200 if still below 50 at touch down.
     */
    private int swipeThreshold;
    private int screenWidth;
    private int screenHeight;
    boolean wifiLock;
    boolean btLock;
    /**
     * From the "isMute" preference, default true; only when false is the system stream muted
     * around the selfie capture and unmuted afterwards.
     */
    boolean audioMuted;
    /**
     * Directory for selfie JPEGs; it ends with a slash so pictureCallback can append the file name
     * directly.
     */
    String vaultDir;
    CameraPreview cameraPreview;
    Camera camera;
    /**
     * Degrees passed to rotateBitmap for every captured picture; set only when
     * captureIntruderSelfie opens the camera.
     */
    int rotation;

    ToggleButton pinDot1;
    ToggleButton pinDot2;
    ToggleButton pinDot3;
    ToggleButton pinDot4;
    LinearLayout dotsLayout;
    /**
     * Last decoded lock background; it stays null, or keeps the previous image, when the file is
     * missing or fails to decode.
     */
    Bitmap background;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        // Preferences must be loaded first; almost every setting below, and the prefEditor used
        // later, come from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioMuted = prefs.getBoolean("isMute", true);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);
        // The ad view becomes visible only once an ad has loaded, so a failed load leaves it in
        // its layout state.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        // These extras must be read before LoadAppIconTask starts just below, since its background
        // thread branches on them.
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        vaultDir = AppLockActivity.this.getFilesDir() + "/selfieVault/";
        maxTryCount = prefs.getInt("tryCount", 1);
        mainLayout = (RelativeLayout) 	findViewById(R.id.rll_main);
        new LoadAppIconTask().execute();
        dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);

		// A missing lock_bg.jpg throws FileNotFoundException, an IOException, which is caught; the
		// ImageView then receives a null bitmap and shows nothing.
		String path = AppLockActivity.this.getFilesDir() + "/lock_bg.jpg";
        ImageView imageView = (ImageView) findViewById(R.id.imageView5) ;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			FileInputStream in = new FileInputStream(path);
			background = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		imageView.setImageBitmap(background);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // SoundPool.Builder exists only from API 21; older devices use the deprecated constructor.
        // Either way soundPool is set before the listener below is attached.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            createSoundPool(); // for newer devices (21 and above)
        else
            createLegacySoundPool(); // older android devices

        // The listener is attached before load is called so that this load's completion reaches it
        // and sets soundLoaded.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                soundLoaded = true;
            }
        });
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC);
        clickVolume = actualVolume / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stored PIN is compared as a plain string with the typed input in verifyPassword.
        password = prefs.getString("password", "176");
        soundEnabled = prefs.getBoolean("sound_flag_app", true);
        vibrateEnabled = prefs.getBoolean("vib_flag_app", false);
        prefEditor = prefs.edit();
        findViewById(R.id.lock_editText1);
        findViewById(R.id.rForget).setOnClickListener(forgetListener);
        // All ten digit keys and Delete share one listener that branches on the view id; Forget
        // has its own listener.
        findViewById(R.id.rDelete).setOnClickListener(keypadListener);
        findViewById(R.id.r0).setOnClickListener(keypadListener);
        findViewById(R.id.r1).setOnClickListener(keypadListener);
        findViewById(R.id.r2).setOnClickListener(keypadListener);
        findViewById(R.id.r3).setOnClickListener(keypadListener);
        findViewById(R.id.r4).setOnClickListener(keypadListener);
        findViewById(R.id.r5).setOnClickListener(keypadListener);
        findViewById(R.id.r6).setOnClickListener(keypadListener);
        findViewById(R.id.r7).setOnClickListener(keypadListener);
        findViewById(R.id.r8).setOnClickListener(keypadListener);
        findViewById(R.id.r9).setOnClickListener(keypadListener);


        // Each key, including Forget and Delete, gets its own TouchFeedbackListener built on the
        // application context, alongside its click listener.
        findViewById(R.id.r0).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r1).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r2).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r3).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r4).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r5).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r6).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r7).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r8).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.r9).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.rForget).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));
        findViewById(R.id.rDelete).setOnTouchListener(new TouchFeedbackListener(getApplicationContext()));

        pinDot1 = (ToggleButton) findViewById(R.id.imageView1);
        pinDot2 = (ToggleButton) findViewById(R.id.imageView2);
        pinDot3 = (ToggleButton) findViewById(R.id.imageView3);
        pinDot4 = (ToggleButton) findViewById(R.id.imageView4);
        // The shake's end listener redraws the dots from the already cleared input and reopens the
        // keypad, so the four filled dots stay visible while the shake plays.
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {
                updateDots();
                inputLocked = false;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        // Screen size is kept as the target size for downsampling selfie pictures in
        // pictureCallback.
        DisplayMetrics metrics= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth=metrics.widthPixels;
        screenHeight=metrics.heightPixels;
        // Each failed check below shows a toast and leaves fingerprintHandler null, so only the
        // PIN can unlock in that case.
        boolean isFinger = prefs.getBoolean("isFinger", false);
        if (isFinger) {

            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            if (!fingerprintManager.isHardwareDetected()) {
                Toast.makeText(getApplicationContext(), getString(R.string.fingerprint_hardware_not_found), Toast.LENGTH_LONG).show();
            } else {
                // The toast appears only when the keyguard is not secure and no fingerprint is
                // enrolled; either condition alone passes on to the permission check.
                if (!keyguardManager.isKeyguardSecure() && !fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(this, getString(R.string.register_at_least_one_fingerprint), Toast.LENGTH_LONG).show();
                } else {
                    if (ContextCompat.checkSelfPermission(this, permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.fingerprint_authentication_permission_not_enabled), Toast.LENGTH_LONG).show();
                    } else {
                        // Errors here are swallowed; when no key exists initCipher returns false
                        // and listening is never started.
                        createFingerprintKey();
                        // Initialize cipher
                        if (initCipher()) {
                            cryptoObject = new FingerprintManager.CryptoObject(cipher);
                            fingerprintHandler = new FingerprintAuthHandler(this);
                            // A match unlocks through unlockDevice; a non-matching finger only
                            // vibrates 200 ms and does not count toward failedAttempts.
                            fingerprintHandler.startListening(fingerprintManager, cryptoObject, new FingerprintAuthHandler.AuthCallback() {
                                @Override
                                public void onSuccess() {
                                    unlockDevice();
                                }

                                @Override
                                public void onFailure() {
                                    vibrator.vibrate(200);
                                }
                            });
                            // The hint toast shows once per install; the flag is committed right
                            // away so later launches skip it.
                            if (prefs.getBoolean("isFirstTimeFinger", true)) {
                                prefEditor.putBoolean("isFirstTimeFinger", false);
                                prefEditor.commit();
                                Toast.makeText(getApplicationContext(), getString(R.string.touch_the_fingerprint), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }

        // The fake cover is inflated over the keypad with a crash-style message naming the locked
        // target; only a long enough swipe on its button removes it.
        if (prefs.getBoolean("isFakeCover", false)) {
            ViewStub fakeCoverStub = (ViewStub) findViewById(R.id.stub1);
            final View fakeCover = fakeCoverStub.inflate();
            String lockName = "App";
            if (wifiLock)
                lockName = "Wifi";
            else if (btLock)
                lockName = "Bluetooth";
            else
                try {
                    // The label comes from the launching service's static lockedPackage; an
                    // unknown package falls back to "App".
                    lockName = String.valueOf(getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()));
                } catch (PackageManager.NameNotFoundException ignored) {
                    lockName = "App";
                }
            TextView fakeText = (TextView) fakeCover.findViewById(R.id.textView1);
            fakeText.setText("Unfortunately, " + lockName + " has stopped");
            final Button fakeButton = (Button) fakeCover.findViewById(R.id.button1);
            // Posted so it runs after layout; before that getWidth returns 0. Example: a 300 px
            // button gives 300 * 45 / 100 = 135.
            fakeButton.post(new Runnable() {
                @Override
                public void run() {
                    swipeThreshold = fakeButton.getWidth() * 45 / 100 ;
                }
            });
            fakeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap shows a swipe hint and records it; every later tap goes to the
                    // home screen through onBackPressed.
                    if (prefs.getBoolean("isFirstFake", true)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.swipe_from_left_to_right_on_button), Toast.LENGTH_SHORT).show();
                        prefEditor.putBoolean("isFirstFake", false);
                        prefEditor.commit();
                    } else {
                        onBackPressed();
                    }
                }
            });
            fakeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Down records X and returns false so a click can still happen. On up, a span
                    // of at least swipeThreshold hides the cover; a span from 50 to below the
                    // threshold is consumed so no click fires; anything shorter returns false and
                    // the click listener runs. Example with threshold 135: 20 to 200 hides, 20 to
                    // 100 is swallowed, 20 to 40 clicks.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownX = (int) motionEvent.getX();
                            if (swipeThreshold < 50)
                                swipeThreshold = 200;
                            return false;
                        case MotionEvent.ACTION_UP:
                            touchUpX = (int) motionEvent.getX();
                            if ((touchUpX - touchDownX) >= swipeThreshold) {
                                fakeCover.setVisibility(View.GONE);
                                return true;
                            } else if ((touchUpX - touchDownX) >= 50) {
                                return true;
                            }
                            return false;
                        default:
                            return false;
                    }
                }
            });
        }
        // Opens the background picker for a result; onActivityResult re-reads lock_bg.jpg when it
        // returns OK.
        findViewById(R.id.rlThemeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),BackGroundsActivity.class);
                i.putExtra("fromLock", true);
                startActivityForResult(i,backgroundRequestCode);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-reads the same lock_bg.jpg that onCreate decodes, so a changed file shows without
        // recreating the activity; a read error leaves the previous bitmap in place.
        if (requestCode == backgroundRequestCode && resultCode == Activity.RESULT_OK) {
            String path = AppLockActivity.this.getFilesDir() + "/lock_bg.jpg";
            File file = new File(path);
            ImageView imageView = (ImageView) findViewById(R.id.imageView5);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                FileInputStream in = new FileInputStream(file);
                background = BitmapFactory.decodeStream(in, null, options);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            imageView.setImageBitmap(background);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plays the click when loaded and enabled, then opens ResetActivity with isFromReset set; the
     * lock screen is not finished and stays underneath.
     */
    View.OnClickListener forgetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(soundLoaded && soundEnabled){
                try{
                    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
                } catch (Exception ignored) {}
            }
            Intent intent = new Intent(getApplicationContext(), ResetActivity.class);
            intent.putExtra("isFromReset", true);
            startActivity(intent);
        }
    };


    /**
     * Each digit is appended to both input and inputDigits; only input is read by updateDots and
     * verifyPassword. Since verifyPassword accepts or clears at four characters, input normally
     * holds 0 to 4 characters.
     */
    View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inputLocked) {
                switch (v.getId()) {
                    case R.id.r0 : 			input = input + "0"; inputDigits.add("0"); break;
                    case R.id.r1 : 			inputDigits.add("1"); input = input + "1"; break;
                    case R.id.r2 : 			inputDigits.add("2"); input = input + "2"; break;
                    case R.id.r3 : 			inputDigits.add("3"); input = input + "3"; break;
                    case R.id.r4 : 			inputDigits.add("4"); input = input + "4"; break;
                    case R.id.r5 : 			inputDigits.add("5"); input = input + "5"; break;
                    case R.id.r6 : 			inputDigits.add("6"); input = input + "6"; break;
                    case R.id.r7 : 			inputDigits.add("7"); input = input + "7"; break;
                    case R.id.r8 : 			inputDigits.add("8"); input = input + "8"; break;
                    case R.id.r9 : 			inputDigits.add("9"); input = input + "9"; break;
                    case R.id.rDelete : {
                        // The regex strips the last character. Example: "123" becomes "12", while
                        // "" has no match and stays "".
                        input=input.replaceFirst(".$", "");
                        if (!inputDigits.isEmpty())
                            inputDigits.remove(inputDigits.size() - 1);
                        break;
                    }
                }
                // The click's stream id is kept in soundStreamId so onDestroy can stop it.
                if(soundLoaded && soundEnabled){
                    try{
                        soundStreamId = soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
                    } catch (Exception ignored) {}
                }
                // Dots are redrawn before checking, so the fourth dot shows during the wrong-PIN
                // shake.
                updateDots();
                verifyPassword();
            }
        }
    };
    String input="";
    ArrayList<String> inputDigits = new ArrayList<String>();

    /**
     * Fills the first n dots for an input of length n; a length above 4 matches no case and leaves
     * the dots as they are.
     */
    void updateDots() {
        switch (input.length()) {
            case 0 : {
                pinDot1.setChecked(false);
                pinDot2.setChecked(false);
                pinDot3.setChecked(false);
                pinDot4.setChecked(false);
                break;
            }
            case 1 : {
                pinDot1.setChecked(true);
                pinDot2.setChecked(false);
                pinDot3.setChecked(false);
                pinDot4.setChecked(false);
                break;
            }
            case 2 : {
                pinDot1.setChecked(true);
                pinDot2.setChecked(true);
                pinDot3.setChecked(false);
                pinDot4.setChecked(false);
                break;
            }
            case 3 : {
                pinDot1.setChecked(true);
                pinDot2.setChecked(true);
                pinDot3.setChecked(true);
                pinDot4.setChecked(false);
                break;
            }
            case 4 : {
                pinDot1.setChecked(true);
                pinDot2.setChecked(true);
                pinDot3.setChecked(true);
                pinDot4.setChecked(true);
                break;
            }
        }
    }

    /**
     * The short key vibration runs on every tap when enabled, even before four digits; below four
     * characters the method then returns. Example: "12" vibrates and returns.
     */
    private void verifyPassword() {

        if(vibrateEnabled){
            vibrator.vibrate(40);
        }

        if (input.length() != 4) return;

        if (input.equals(password)) {
            // Wifi and Bluetooth locks switch their radio on (a failure shows a toast) and finish
            // without touching either service's package set.
            if (wifiLock || btLock) {
                AppUtils.enableRadio(this, wifiLock);
                this.finish();
                this.overridePendingTransition(0, R.anim.lock_fade_out);
                return;
            }
            // The locked package is removed from the launching service's set before finishing with
            // a fade-out.
            if (this.fromAccess) {
                WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.lockedPackage);
                this.finish();
                this.overridePendingTransition(0, R.anim.lock_fade_out);
            } else if (MyAppLockService.class != null && MyAppLockService.lockedPackage != null && MyAppLockService.lockedPackages != null) {
                MyAppLockService.lockedPackages.remove(MyAppLockService.lockedPackage);
                this.finish();
                this.overridePendingTransition(0, R.anim.lock_fade_out);
            }
        } else {
            // Input is cleared and locked until the shake ends; the failure then goes to
            // captureIntruderSelfie, which counts it.
            input = "";
            inputLocked = true;
            inputDigits.clear();
            dotsLayout.startAnimation(shakeAnimation);
            vibrator.vibrate(300);
            captureIntruderSelfie();
        }
    }

    /**
     * Fingerprint unlock path. Radio locks switch their radio on at once; the reveal is posted to
     * mainLayout's queue so it runs on the UI thread after pending layout.
     */
    private void unlockDevice() {
        if (wifiLock || btLock)
            AppUtils.enableRadio(this, wifiLock);
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // createCircularReveal throws when the view is detached; the catch then does
                    // the same package removal and finish as the PIN path, with a fade-out.
                    hideWithCircularReveal(mainLayout);
                } catch (Exception e) {
                    if (!wifiLock && !btLock) {
                        if (AppLockActivity.this.fromAccess) {
                            WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.lockedPackage);
                        } else if (MyAppLockService.class != null && MyAppLockService.lockedPackage != null && MyAppLockService.lockedPackages != null) {
                            MyAppLockService.lockedPackages.remove(MyAppLockService.lockedPackage);
                        }
                    }
                    finish();
                    AppLockActivity.this.overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    /**
     * The home screen is started before the default back handling finishes this activity, so
     * leaving the lock lands on the launcher.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Pool for keypad clicks: at most six streams at once, tagged as sonification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createSoundPool(){
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                .setMaxStreams(6)
                .build();
    }

    protected void createLegacySoundPool(){
        // Legacy pool with up to ten streams on the music stream; 0 is the sample-rate quality
        // argument.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }
    @Override
    protected void onDestroy() {
        // The last click is stopped before release; the camera opened for a selfie is released
        // too, and any error there is ignored so super.onDestroy still runs.
        if(soundPool != null){
            soundPool.autoPause();
            soundPool.stop(soundStreamId);
            soundPool.release();
        }
        if (adView != null)
            adView.destroy();
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            System.gc();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    /**
     * Runs on each onCreate with fingerprint unlock on, creating an AES CBC PKCS7 key that needs
     * user authentication for each use; any failure is swallowed and shows up as initCipher
     * returning false.
     */
    protected void createFingerprintKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyStore.load(null);
                keyGenerator.init(new
                        KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } catch (Exception ignored){}
        }
    }

    /**
     * Builds the AES/CBC/PKCS7 transformation, reloads the keystore, fetches the key under
     * KEY_ALIAS and inits for encryption. Returns false below API 23 or on any exception, such as
     * a missing or invalidated key.
     */
    public boolean initCipher() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Shrinks a circle centred at the bottom middle from the view's larger side to radius 0 over
     * 500 ms. Example: a 1080 by 1920 view starts at radius 1920 around (540, 1920). The listener
     * is added after start and still gets the end callback, which comes on a later frame.
     */
    private void hideWithCircularReveal(final View view) throws Exception {

        Animator anim = ViewAnimationUtils.createCircularReveal(
                view,
                view.getWidth() / 2,
                view.getHeight(),
                Math.max(view.getWidth(), view.getHeight()),
                0);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(500);
        view.setVisibility(View.VISIBLE);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Radio locks just finish; app locks first remove the package from the launching
                // service's set. Both finish with no exit transition.
                mainLayout.setVisibility(View.GONE);

                if (wifiLock || btLock) {
                    finish();
                    overridePendingTransition(0, 0);
                    return;
                }
                if (fromAccess) {
                    WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.lockedPackage);
                } else if (MyAppLockService.class != null && MyAppLockService.lockedPackage != null && MyAppLockService.lockedPackages != null) {
                    MyAppLockService.lockedPackages.remove(MyAppLockService.lockedPackage);
                }
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mainLayout.setVisibility(View.GONE);
                if (fromAccess) {
                    if (!wifiLock && !btLock)
                        WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.lockedPackage);
                } else if (MyAppLockService.class != null && MyAppLockService.lockedPackage != null && MyAppLockService.lockedPackages != null) {
                    if (!wifiLock && !btLock)
                        MyAppLockService.lockedPackages.remove(MyAppLockService.lockedPackage);
                }
                finish();
                overridePendingTransition(0, 0);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    @Override
    protected void onPause() {
        // Listening is cancelled while paused and restarted in onResume.
        if(fingerprintHandler != null && fingerprintHandler.callback!=null)
            fingerprintHandler.cancelListening();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Suppresses the activity transition; the handler's cancellation is reset before listening
        // restarts with the same callbacks as in onCreate.
        overridePendingTransition(0, 0);
        if(fingerprintHandler != null && fingerprintHandler.callback!=null){
            fingerprintHandler.resetCancellation();
            fingerprintHandler.startListening(fingerprintManager, cryptoObject, new FingerprintAuthHandler.AuthCallback() {
                @Override
                public void onSuccess() {
                    unlockDevice();
                }
                @Override
                public void onFailure() {
                    vibrator.vibrate(200);
                }
            });
        }
        super.onResume();
    }

    /**
     * Counts each wrong PIN; only at exactly maxTryCount, with the "isSelfie" preference on
     * (default true), does it inflate the camera stub, open a camera and schedule the capture.
     */
    public void captureIntruderSelfie() {
        failedAttempts++;
        if (failedAttempts == maxTryCount && prefs.getBoolean("isSelfie", true)) {
            try {
                FrameLayout mainFrame = (FrameLayout) findViewById(R.id.flMain);
                View fragment = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
                SurfaceView cameraSurface = (SurfaceView) fragment.findViewById(R.id.KutCameraFragment);
                cameraPreview = new CameraPreview(AppLockActivity.this, cameraSurface);
                mainFrame.addView(cameraPreview);
                cameraPreview.setKeepScreenOn(true);
                // With fewer than two cameras id 0 is opened, otherwise id 1. Example: a phone
                // with two cameras opens id 1.
                if (camera == null) {
                    int cameraId = 0;
                    int frontCamId = 0;
                    // the front camera is normally index 1 when the device has two
                    if(Camera.getNumberOfCameras() < 2){
                        frontCamId = 0;
                    }else{
                        frontCamId = 1;
                    }
                    cameraId = frontCamId;
                    camera = Camera.open(cameraId);
                    Camera.CameraInfo info=
                            new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);

                    // The sensor's mounting angle plus the display rotation in degrees, kept in
                    // 0..359 (the front camera form). Example: a sensor at 270 gives 270 in
                    // portrait and 0 with the display at ROTATION_90.
                    rotation=
                            (info.orientation + getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;

                    // The preview must be running before autoFocus and takePicture are called.
                    camera.startPreview();

                    final int openedCameraId = cameraId;
                    // On a camera error the camera is released and the same id reopened; a failed
                    // reopen is ignored.
                    camera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera c) {
                            camera.release();
                            try {
                                camera = Camera.open(openedCameraId);
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
                if (camera != null) {
                    cameraPreview.setCamera(camera);
                }
            } catch (Exception ignored) {

            }
            // The one-second delay gives the preview time to start; the system stream is muted
            // just before capture and unmuted in onPostExecute or in the catch below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!audioMuted) {
                            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            manager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        autoFocusAndCapture();
                    } catch (Exception e) {
                        // No picture comes, so onPostExecute will not unmute: unmute here.
                        try {
                            if (!audioMuted)
                                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 1000);
        }
    }
    /**
     * Starts the chain autoFocus, then onAutoFocus, then takePicture, then onPictureTaken; throws
     * when camera is null, which the caller catches.
     */
    public void autoFocusAndCapture() {
        camera.autoFocus(autoFocusCallback);
    }
    /**
     * Receives the JPEG bytes and saves them off the main thread. The file name is the capture
     * time as year-month-day hour_minute_second, with underscores in place of colons.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    File dir = new File(vaultDir);
                    if (!dir.exists())
                        dir.mkdirs();
                    final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
                    final String orgPath = vaultDir + timestamp + ".jpg";
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(orgPath);
                        // the raw capture is written first; it is re-encoded below, scaled and rotated
                        try {
                            fileOutputStream.write(data);
                            fileOutputStream.close();
                            fileOutputStream.flush();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
                            options.inJustDecodeBounds = false;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            Bitmap bitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), rotation);
                            fileOutputStream = new FileOutputStream(orgPath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                            fileOutputStream.close();
                            fileOutputStream.flush();
                            IntruderLog intruderLog = new IntruderLog(getApplicationContext());
                            String appName = "";
                            if (wifiLock) {
                                appName = "Wifi";
                            } else if (!btLock) {
                                try {
                                    appName = String.valueOf(getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()));
                                } catch (PackageManager.NameNotFoundException e1) {
                                    // In this branch a failed label lookup logs under the fixed
                                    // name "app lock".
                                    appName = "app lock";
                                }
                            } else {
                                appName = "Bluetooth";
                            }
                            intruderLog.addEntry(orgPath, timestamp, appName);
                            prefEditor.putBoolean("isNew", true);
                            prefEditor.commit();
                            bitmap.recycle();
                            return null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
                            options.inJustDecodeBounds = false;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            Bitmap bitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), rotation);
                            fileOutputStream = new FileOutputStream(orgPath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                            fileOutputStream.close();
                            fileOutputStream.flush();
                            IntruderLog intruderLog = new IntruderLog(getApplicationContext());
                            String appName = "";
                            if (wifiLock) {
                                appName = "Wifi";
                            } else if (btLock) {
                                appName = "Bluetooth";
                            } else {
                                try {
                                    appName = String.valueOf(getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()));
                                } catch (PackageManager.NameNotFoundException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            intruderLog.addEntry(orgPath, timestamp, appName);
                            prefEditor.putBoolean("isNew", true);
                            prefEditor.commit();
                            bitmap.recycle();
                            return null;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        Bitmap bitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), rotation);
                        try {
                            fileOutputStream = new FileOutputStream(orgPath);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                            return null;
                        }
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        try {
                            fileOutputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            fileOutputStream.flush();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        IntruderLog intruderLog = new IntruderLog(getApplicationContext());
                        String appName = "";
                        if (wifiLock) {
                            appName = "Wifi";
                        } else if (!btLock) {
                            try {
                                appName = String.valueOf(getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()));
                            } catch (PackageManager.NameNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            appName = "Bluetooth";
                        }
                        intruderLog.addEntry(orgPath, timestamp, appName);
                        prefEditor.putBoolean("isNew", true);
                        prefEditor.commit();
                        bitmap.recycle();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        Bitmap bitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), rotation);
                        try {
                            fileOutputStream = new FileOutputStream(orgPath);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        try {
                            fileOutputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            fileOutputStream.flush();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        IntruderLog intruderLog = new IntruderLog(getApplicationContext());
                        String appName = "";
                        if (wifiLock) {
                            appName = "Wifi";
                        } else if (btLock) {
                            appName = "Bluetooth";
                        } else {
                            try {
                                appName = String.valueOf(getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()));
                            } catch (PackageManager.NameNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                        intruderLog.addEntry(orgPath, timestamp, appName);
                        prefEditor.putBoolean("isNew", true);
                        prefEditor.commit();
                        bitmap.recycle();
                        return null;
                    }

                    // Decodes bounds first to read the size without allocating pixels, then
                    // decodes subsampled toward the screen size less 100 px of height. An
                    // inSampleSize of 2 halves each side, for example 3264 by 2448 to 1632 by
                    // 1224.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // A failed rotation is ignored and the unrotated bitmap is saved.
                    try {
                        bitmap = rotateBitmap(bitmap, rotation);
                    } catch (Exception ignored) {
                    }
                    try {
                        // Overwrites the raw capture at the same path with the rotated JPEG at
                        // quality 90, then logs it with a fixed name for radio locks or the locked
                        // app's label, empty when lookup fails, and sets "isNew".
                        fileOutputStream = new FileOutputStream(orgPath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        fileOutputStream.close();
                        fileOutputStream.flush();
                        IntruderLog intruderLog = new IntruderLog(getApplicationContext());
                        String appName = "";
                        if (wifiLock) {
                            appName = "Wifi";
                        } else if (btLock) {
                            appName = "Bluetooth";
                        } else {
                            try {
                                appName = String.valueOf(getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        intruderLog.addEntry(orgPath, timestamp, appName);
                        prefEditor.putBoolean("isNew", true);
                        prefEditor.commit();
                        bitmap.recycle();
                        return null;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (!audioMuted) {
                        try {
                            AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                            manager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }.execute();
        }
    };
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception ignored) {
            }
        }
    };
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };
    /**
     * Returns a new filtered bitmap rotated about its origin; the input is not recycled. Example:
     * 640 by 480 rotated by 270 gives 480 by 640.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees){
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }
    /**
     * Loads the locked target's icon and label off the main thread; radio locks get bundled
     * drawables, and an unknown package returns null, leaving the layout's icon.
     */
    private class LoadAppIconTask extends AsyncTask<Void, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Void... params) {
            if (wifiLock)
                return getResources().getDrawable(R.drawable.wifi);
            if (btLock)
                return getResources().getDrawable(R.drawable.bluetooth);
            try {
                final ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0);
                // The label is set through runOnUiThread because views may be touched only on the
                // main thread, while the icon returns through onPostExecute.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = wifiLock ? "Wifi"
                                : btLock ? "Bluetooth"
                                : (String) applicationInfo.loadLabel(getPackageManager());
                        TextView lockText = (TextView) findViewById(R.id.lock_textView1);
                        lockText.setText(title);
                    }
                });
                return applicationInfo.loadIcon(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                ((ImageView) findViewById(R.id.iv_appicon)).setImageDrawable(result);
            }
            // Radio locks return before the runOnUiThread step, so their label is set here.
            if (wifiLock) {
                TextView lockText = (TextView) findViewById(R.id.lock_textView1);
                lockText.setText("Wifi");
            } else if (btLock) {
                TextView lockText = (TextView) findViewById(R.id.lock_textView1);
                lockText.setText("Bluetooth");
            }
            super.onPostExecute(result);
        }
    }
}
