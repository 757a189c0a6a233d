/*
 * Runs a working four-function calculator whose display also serves as a password entry: a display
 * equal to the stored password opens the main menu, and one equal to the reversed password opens
 * the app-lock list. Digit handlers append to currentInput and mirror it into answerEditText.
 * Operator handlers first fold any different pending operation into result, runningResult and
 * lastResult, then record the new operator. Equals replays the pending operator with a null view
 * so the result stays on screen, then checks the display. onCreate also sets shared folder paths,
 * the theme picker, first-run password setup and optional fingerprint unlock, and back presses
 * lead to an exit dialog with a banner ad or to a rating dialog.
 */
package com.cyneto.hide_photo_videos_lock;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapter.ColorGridAdapter;

import calculator.applock.AppUtils;
import calculator.applock.ListApplicationActivity;

import com.gallery.config.AdConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.material.widget.PaperButton;
import com.until.AdsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CalculatorActivity extends Activity {
    /**
     * Default shared preferences: the password ("mpass"), theme colour, night mode, needEqual and
     * first-run flags; the single editor below is reused for writes.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Alias of the AES key in AndroidKeyStore; createFingerprintKey writes under it and initCipher
     * reads it back, so both must use the same value.
     */
    private static final String keyAlias = "sample_key"; // sensor key

    // numbers variables
    Integer counter = 0;
    /**
     * Last number parsed from the display by the minus, multiply and divide handlers; set to 0
     * when parsing fails.
     */
    float operand;
    String inputText;
    int divideCount;
    /**
     * Characters typed since the last operator. Empty means no new number was entered, and the
     * operator handlers use that to decide whether to fold a value in.
     */
    String currentInput = "";
    String lastDigit;
    /**
     * Pending operator: '+', '-', '*' or '/', '=' after equals, and ' ' after reset. Before the
     * first press it holds the char default '\0', which matches no branch.
     */
    char operator;

    /**
     * Accumulator for addition and subtraction; multiply and divide copy their own running value
     * into it, so the next plus or minus continues from there.
     */
    Float result = 0f;
    /**
     * Starts at 1 so the first multiplication yields the operand itself (1 * 6 = 6); reset
     * restores it to 1.
     */
    Float runningResult = 1f;
    /**
     * Starts at 1, and the divide handler treats 1 as meaning no division has started yet.
     */
    Float lastResult = 1f;
    /**
     * Falls back to "0000" when no password is stored; reversedPassword is its mirror, e.g. "1234"
     * gives "4321".
     */
    String password, reversedPassword;
    /**
     * Request code that lets onActivityResult recognise the result of the first-run password
     * screen.
     */
    int requestCodePassword = 143;
    /**
     * When true, typing the password does nothing by itself and the equals button must be pressed
     * for the check in onClickListenerEqual to run.
     */
    boolean needEqual;
    // char value
    String digit1Value, digit2Value, digit3Value,
            digit4Value, digit5Value, digit6Value, digit7Value, digit8Value, digit9Value;

    // View

    EditText answerEditText;
    /**
     * The tag of each digit button holds the text that its handler appends to currentInput.
     */
    PaperButton digit0Button, digit1Button, digit2Button, digit3Button,
            digit4Button, digit5Button, digit6Button, digit7Button, digit8Button,
            digit9Button, plusButton, minusButton, multiplyButton, divideButton,
            deleteButton, resetButton;
    Button equalButton;
    TextView tempTextView;
    Vibrator vibrator;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    /**
     * Non-null only when fingerprint setup fully succeeded in onCreate; onResume and onPause test
     * it before restarting or cancelling listening.
     */
    private FingerprintAuthHandler fingerprintHelper;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyGenerator keyGenerator;
    private AdsUtils utils;
    private InterstitialAd ad;
    private AlertDialog exitDialog;
    public AdView bannerAd;
    /**
     * Finishing here removes the calculator from the back stack, so pressing back in the lock list
     * does not return to it.
     */
    private void openAppLockList(){
        startActivity(new Intent(this, ListApplicationActivity.class));
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        finish();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Loads preferences and the layout, starts ad loading, sets static folder paths, wires the
     * theme picker, and ensures a lock background image exists. It then binds the keypad, sets the
     * display to "0" and attaches the password watcher. Finally it launches password setup on the
     * first run and, when enabled, fingerprint listening. Preferences are read first because
     * almost every later step depends on them.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        setContentView(R.layout.activity_calc);
        loadBannerAd(this);
        // Rating state lives in a separate preferences file, "MY_PRE", read by onBackPressed and
        // written by the rating listeners.
        ratePrefs = getSharedPreferences("MY_PRE", Context.MODE_PRIVATE);
        // The interstitial is created here and handed to AdsUtils to load; the banner was already
        // requested by loadBannerAd.
        ad = new InterstitialAd(this);
        utils = new AdsUtils(this);
        utils.loadInterstitial(ad);
        tempTextView = (TextView) findViewById(R.id.tvTempText);
        // AdConfig fields are static and shared with other screens. The private folder sits under
        // internal storage, the current folder starts there, and the external folder is named
        // after the app.
        AdConfig.privateFolderPath = getFilesDir() + "/locker1762";
        AdConfig.currentFolder = AdConfig.privateFolderPath;
        AdConfig.externalFolderPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        boolean isNightMode = prefs.getBoolean("isNightMode", false);
		AppUtils.applyNightMode(getApplicationContext(),isNightMode);
		final RelativeLayout rlAnswer = (RelativeLayout) findViewById(R.id.rlAnswer);
        // Restores the saved theme colour, or the toolbar colour when none has been chosen yet.
        rlAnswer.setBackgroundColor(prefs.getInt("CalcColor", getResources().getColor(R.color.toolbar_color)));
        findViewById(R.id.rlColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(CalculatorActivity.this, R.style.Theme_Dialog_noActionBar);
                View dialogView = getLayoutInflater().inflate(R.layout.grid_dialog_color, null);
                TextView titleText = (TextView) dialogView.findViewById(R.id.textView1);
                titleText.setText("Calculator Theme");
                GridView gvColorList = (GridView) dialogView.findViewById(R.id.gvColorList);
                // Grid position indexes this array in both the adapter and the click listener, so
                // the tapped swatch and the saved colour always agree.
                final int[] colors = {0xfff44336, 0xff303f9f, 0xff4caf50, 0xffff9800, 0xffff4081, 0xff2196f3, 0xff8bc34a,
                        0xffff5722, 0xff03a9f4, 0xffcddc39, 0xff795548, 0xff9c27b0, 0xff00bcd4, 0xffffeb3b, 0xff9e9e9e, 0xff212121,
                        0xff009688, 0xffffc107, 0xff607d8b, 0xffffecb3
                };
                ColorGridAdapter adapter = new ColorGridAdapter(CalculatorActivity.this, colors);
                gvColorList.setAdapter(adapter);
				gvColorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        // The old colour is read from preferences before putInt below overwrites
                        // it, so the animation runs from the previous colour to the new one over
                        // two seconds.
                        ObjectAnimator animator = ObjectAnimator.ofObject(rlAnswer, "backgroundColor", new ArgbEvaluator(),
                                prefs.getInt("CalcColor", getResources().getColor(R.color.toolbar_color)), colors[position]);
                        editor.putInt("CalcColor", colors[position]);
                        editor.commit();
                        // Also stored in the static AppUtils.calcColor so other screens can use it
                        // without reading preferences.
                        AppUtils.calcColor = colors[position];
                        animator.setDuration(2000);
                        animator.start();
                    }
                });
                dialog.setContentView(dialogView);
                dialog.show();
            }
        });
        password = prefs.getString("mpass", "0000");
        reversedPassword = new StringBuffer(password).reverse().toString();
        // This checks the "password" key, not "mpass". Its default "000" has length 3, so with
        // nothing stored the branch runs and writes a screen-sized lock background from the
        // bundled wallpaper, unless lock_bg.jpg already exists.
        if (prefs.getString("password", "000").length() != 4) {
            File f = new File(getFilesDir() + "/" + "lock_bg.jpg");
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (!f.exists()) {
                Bitmap bm = AppUtils.loadAssetBitmap(this, "bg/wallpaper1.jpg", metrics.widthPixels, metrics.heightPixels);
                saveLockBackground(this, bm);
            }
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        needEqual = prefs.getBoolean("needEqual", false);
        answerEditText = (EditText) findViewById(R.id.ans_edittext);
        digit0Button = (PaperButton) findViewById(R.id.char0);
        digit1Button = (PaperButton) findViewById(R.id.char1);
        digit2Button = (PaperButton) findViewById(R.id.char2);
        digit3Button = (PaperButton) findViewById(R.id.char3);
        digit4Button = (PaperButton) findViewById(R.id.char4);
        digit5Button = (PaperButton) findViewById(R.id.char5);
        digit6Button = (PaperButton) findViewById(R.id.char6);
        digit7Button = (PaperButton) findViewById(R.id.char7);
        digit8Button = (PaperButton) findViewById(R.id.char8);
        digit9Button = (PaperButton) findViewById(R.id.char9);
        plusButton = (PaperButton) findViewById(R.id.plus_btn);
        minusButton = (PaperButton) findViewById(R.id.minus_btn);
        multiplyButton = (PaperButton) findViewById(R.id.multiply_btn);
        divideButton = (PaperButton) findViewById(R.id.divide_btn);
        deleteButton = (PaperButton) findViewById(R.id.del_btn);
        resetButton = (PaperButton) findViewById(R.id.reset_btn);
        equalButton = (Button) findViewById(R.id.equal_btn);
        // Hands the delete button a KeyRepeatListener whose onRepeat removes one character through
        // onClickListener_del.
        deleteButton.a(new DeleteListener());
        DecimalFormat df = new DecimalFormat("#.####");
        // Formats result, which is 0, with "#.####", so the display starts as "0".
        answerEditText.setText(df.format(result));
        PasswordTextWatcher watcher = new PasswordTextWatcher();
        answerEditText.addTextChangedListener(watcher);
        // The result arrives in onActivityResult, which stores the new password or finishes the
        // activity if setup was cancelled.
        if (prefs.getBoolean("isFirstTime", true))
            startActivityForResult(new Intent(getApplicationContext(), StartSetPasswordActivity.class),
                    requestCodePassword);

        // Each check that fails shows a toast and leaves fingerprintHelper null: hardware present,
        // secure lock screen with at least one enrolled finger, and USE_FINGERPRINT granted.
        // Listening starts only if the key is created and the cipher initialises.
        if (prefs.getBoolean("isFinger", false)) {
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (!fingerprintManager.isHardwareDetected()) {
                Toast.makeText(getApplicationContext(), getString(R.string.fingerprint_hardware_not_found), Toast.LENGTH_LONG).show();
            } else if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                Toast.makeText(this, getString(R.string.register_at_least_one_fingerprint), Toast.LENGTH_LONG).show();
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.fingerprint_authentication_permission_not_enabled), Toast.LENGTH_LONG).show();
            } else {
                createFingerprintKey();
                if (initCipher()) {
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    fingerprintHelper = new FingerprintAuthHandler(this);
                    fingerprintHelper.startListening(fingerprintManager, cryptoObject, new FingerprintAuthListener());
                    // The fingerprint hint toast appears once; the flag is cleared on first use.
                    if (prefs.getBoolean("isFirstFinger", true)) {
                        editor.putBoolean("isFirstFinger", false);
                        editor.commit();
                        Toast.makeText(getApplicationContext(), getString(R.string.hint_you_can_also_use_fingerprint), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    /**
     * After '=' the display is reset so a new number starts. With empty input the zero is stored
     * as "0" itself, so the first press shows "0".
     */
    public void onClickListener0(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        if (!"".equals(currentInput)) {
            lastDigit = (String) digit0Button.getTag();
            currentInput = currentInput + lastDigit;
            answerEditText.setText(currentInput);
        } else {
            currentInput = "0";
            answerEditText.setText(currentInput);
        }
    }

    private void openMainMenu() {
        startActivity(new Intent(this, MainMenu.class));
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        finish();
    }

    /**
     * Same pattern as the other digit keys: reset after equals, then append the button's tag to
     * currentInput and show it.
     */
    public void onClickListener1(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit1Value = (String) digit1Button.getTag();
        currentInput = currentInput + digit1Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener2(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        if (operator == '=') {
            onClickListenerEqual(equalButton);
        }
        digit2Value = (String) digit2Button.getTag();
        currentInput = currentInput + digit2Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener3(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit3Value = (String) digit3Button.getTag();
        currentInput = currentInput + digit3Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener4(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit4Value = (String) digit4Button.getTag();
        currentInput = currentInput + digit4Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener5(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit5Value = (String) digit5Button.getTag();
        currentInput = currentInput + digit5Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener6(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit6Value = (String) digit6Button.getTag();
        currentInput = currentInput + digit6Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener7(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit7Value = (String) digit7Button.getTag();
        currentInput = currentInput + digit7Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener8(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit8Value = (String) digit8Button.getTag();
        currentInput = currentInput + digit8Value;
        answerEditText.setText(currentInput);
    }

    public void onClickListener9(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        digit9Value = (String) digit9Button.getTag();
        currentInput = currentInput + digit9Value;
        answerEditText.setText(currentInput);
    }

    /**
     * Folds a different pending operator by calling onClickListenerEqual, which replays it with a
     * null view. The new value is then added to result. Example: result 0, type 12, press + gives
     * result 12 and "12 +" in the small line, and the display switches to "0" because the view is
     * non-null.
     */
    public void onClickListenerPlus(View view) {
        if (operator == '-') {
            onClickListenerEqual(minusButton);
        } else if (operator == '*') {
            onClickListenerEqual(multiplyButton);
        } else if (operator == '/') {
            onClickListenerEqual(divideButton);
        }
        operator = '+';
        if (!"".equals(currentInput)) {
            try {
                // Parses the display rather than currentInput, so after a folded operation it adds
                // the displayed value. A parse failure shows a toast and sets result to 0.
                result = result + Float.parseFloat(answerEditText.getText().toString());
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.this_calculation_not_possible), Toast.LENGTH_LONG).show();
                result = 0f;
            }
            answerEditText.setText(new DecimalFormat("#.####").format(result));
            runningResult = result;
            lastResult = result;
            currentInput = "";
        } else {
            answerEditText.setText(new DecimalFormat("#.####").format(result));
            runningResult = result;
            lastResult = result;
            currentInput = "";
        }
        tempTextView.setText(answerEditText.getText().toString() + " " + operator);
        // A null view means the call came from equals, so the computed result is left on the
        // display instead of "0".
        if (view != null)
            answerEditText.setText("0");
    }

    /**
     * Folds any different pending operator, then subtracts. Empty input with a zero result starts
     * a negative number instead: "-" goes into currentInput and the next digits follow, e.g. "-5".
     */
    public void onClickListenerMinus(View view) {
        if (operator == '+') {
            onClickListenerEqual(plusButton);
        } else if (operator == '*') {
            onClickListenerEqual(multiplyButton);
        } else if (operator == '/') {
            onClickListenerEqual(divideButton);
        }
        operator = '-';
        inputText = answerEditText.getText().toString();
        try {
            operand = Float.parseFloat(inputText);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.this_calculation_not_possible), Toast.LENGTH_LONG).show();
            operand = 0f;
        }
        if ("".equals(currentInput) && result == 0f) {
            currentInput = currentInput + "-";
        } else if (!"".equals(currentInput)) {
            // With result 0, the input minus 0 becomes the first operand. Otherwise the input is
            // subtracted, e.g. result 10, input 3 gives 7.
            if (result == 0f) {
                try {
                    result = Float.parseFloat(currentInput) - result;
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.this_calculation_not_possible), Toast.LENGTH_LONG).show();
                    result = 0f;
                }
                answerEditText.setText(new DecimalFormat("#.####").format(result));
                runningResult = result;
                lastResult = result;
                currentInput = "";
            } else {
                try {
                    result = result - Float.parseFloat(currentInput);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.this_calculation_not_possible), Toast.LENGTH_LONG).show();
                    result = 0f;
                }
                answerEditText.setText(new DecimalFormat("#.####").format(result));
                runningResult = result;
                lastResult = result;
                currentInput = "";
            }
        }

        tempTextView.setText(answerEditText.getText().toString() + " " + operator);
        if (view != null)
            answerEditText.setText("0");
    }

    /**
     * Multiplies runningResult by the displayed number and copies the product into result and
     * lastResult. Example: 6 * gives 1 * 6 = 6, then 4 * gives 6 * 4 = 24. With no new input the
     * display is simply restored.
     */
    public void onClickListenerMultiply(View view) {
        if (operator == '/') {
            onClickListenerEqual(divideButton);
        } else if (operator == '+') {
            onClickListenerEqual(plusButton);
        } else if (operator == '-') {
            onClickListenerEqual(minusButton);
        }
        operator = '*';
        inputText = answerEditText.getText().toString();
        try {
            operand = Float.parseFloat(inputText);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.this_calculation_not_possible), Toast.LENGTH_LONG).show();
            operand = 0f;
        }
        if (!"".equals(currentInput)) {
            runningResult = runningResult * operand;
            result = runningResult;
            lastResult = runningResult;
            answerEditText.setText(new DecimalFormat("#.####").format(runningResult));
            currentInput = "";
        } else {
            answerEditText.setText(inputText);
            currentInput = "";
        }
        tempTextView.setText(answerEditText.getText().toString() + " " + operator);
        if (view != null)
            answerEditText.setText("0");
    }

    /**
     * Folds any different pending operator, then divides. The first division, with lastResult 1
     * and divideCount 0, stores the dividend as operand / 1 and sets divideCount. Later divisions
     * divide lastResult by the operand. Example: 8 / stores 8, then 2 = gives 8 / 2 = 4.
     */
    public void onClickListenerDivide(View view) {
        if (operator == '+') {
            onClickListenerEqual(plusButton);
        } else if (operator == '-') {
            onClickListenerEqual(minusButton);
        } else if (operator == '*') {
            onClickListenerEqual(multiplyButton);
        }
        operator = '/';
        inputText = answerEditText.getText().toString();
        try {
            tempTextView.setText(answerEditText.getText().toString() + " " + operator);
            operand = Float.parseFloat(inputText);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.this_calculation_not_possible), Toast.LENGTH_LONG).show();
            operand = 0f;
        }
        // A zero divisor shows a toast and leaves lastResult unchanged, and that value is then
        // copied into result and runningResult.
        if (!"".equals(currentInput) && lastResult == 1f) {
            if (divideCount == 0) {
                lastResult = operand / lastResult;
                divideCount++;
            } else if (operand == 0f) {
                Toast.makeText(this, getString(R.string.cant_divide_by_zero), Toast.LENGTH_LONG).show();
            } else {
                lastResult = lastResult / operand;
            }
            result = lastResult;
            runningResult = lastResult;
            answerEditText.setText(new DecimalFormat("#.####").format(lastResult));
            currentInput = "";
        } else if (!"".equals(currentInput) && lastResult != 1f) {
            try {
                // Throwing here lets the shared catch block show the divide-by-zero toast and keep
                // lastResult as it was.
                if (operand == 0f) throw new ArithmeticException();
                lastResult = lastResult / operand;
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.cant_divide_by_zero), Toast.LENGTH_LONG).show();
            }
            result = lastResult;
            runningResult = lastResult;
            answerEditText.setText(new DecimalFormat("#.####").format(lastResult));
            currentInput = "";
        } else {
            answerEditText.setText(inputText);
            currentInput = "";
        }
        tempTextView.setText(answerEditText.getText().toString() + " " + operator);
        if (view != null)
            answerEditText.setText("0");
    }

    /**
     * Replays the pending operator with a null view so the result stays on the display, then
     * compares that text with the password and the reversed password. Because the formatted result
     * is compared, a calculation that evaluates to the password's digits also unlocks.
     */
    public void onClickListenerEqual(View view) {
        if (operator == '+') {
            onClickListenerPlus(null);
        } else if (operator == '-') {
            onClickListenerMinus(null);
        } else if (operator == '*') {
            onClickListenerMultiply(null);
        } else if (operator == '/') {
            onClickListenerDivide(null);
        }
        if (answerEditText.getText().toString().equals(password)) {
            openMainMenu();
        } else if (answerEditText.getText().toString().equals(reversedPassword)) {
            openAppLockList();
        }
        // This exact display text opens ResetActivity and closes the calculator.
        if (answerEditText.getText().toString().equals("11223344")) {
            startActivity(new Intent(getApplicationContext(), ResetActivity.class));
            finish();
        }
        // Setting '=' makes the next digit or point press reset the calculator before starting a
        // new number.
        operator = '=';
        tempTextView.setText("");
    }

    /**
     * Restores the starting state: result 0, runningResult and lastResult 1, divideCount 0, no
     * operator, and a display of "0".
     */
    public void onClickListenerReset(View view) {
        currentInput = "";
        counter = 0;
        tempTextView.setText("");
        result = 0f;
        runningResult = 1f;
        lastResult = 1f;
        operator = ' ';
        divideCount = 0;
        answerEditText.setText(new DecimalFormat("#.####").format(result));
    }

    /**
     * Drops the last typed character; when there is nothing left to delete it performs a full
     * reset. The 80 passed to StringBuilder is only its starting capacity.
     */
    public void onClickListener_del(View view) {
        if (!"".equals(currentInput)) {
            StringBuilder PrevInput = new StringBuilder(80);
            PrevInput.append(currentInput);
            PrevInput = PrevInput.deleteCharAt(PrevInput.length() - 1);
            currentInput = PrevInput.toString();
            answerEditText.setText(currentInput);
        } else {
            onClickListenerReset(null);
        }
    }

    /**
     * On success, marks setup done and takes the new password from the "pass" extra, recomputing
     * its reverse. It then creates the app folders and calls a() on every keypad button. Any other
     * result for this request code closes the activity with a message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestCodePassword && resultCode == RESULT_OK) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("isFirstTime", false);
            e.commit();
            password = data.getStringExtra("pass");
            reversedPassword = new StringBuffer(password).reverse().toString();
            Toast.makeText(this, getString(R.string.enter_or_calculate), Toast.LENGTH_LONG).show();
            DialogHelper.createAppFolders(this);
            digit0Button.a();
            digit1Button.a();
            digit2Button.a();
            digit3Button.a();
            digit4Button.a();
            digit5Button.a();
            digit6Button.a();
            digit7Button.a();
            digit8Button.a();
            digit9Button.a();
            deleteButton.a();
            divideButton.a();
            minusButton.a();
            multiplyButton.a();
            plusButton.a();
            resetButton.a();
        } else if (requestCode == requestCodePassword && resultCode != RESULT_OK) {
            Toast.makeText(this, "You have to set password to start Application", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Scans currentInput for an existing '.', so a number holds at most one. Empty input becomes
     * "0.", e.g. pressing the point key first shows "0.".
     */
    public void onClickListenerPoint(View view) {
        if (operator == '=') {
            onClickListenerReset(resetButton);
        }
        boolean hasDot = false;
        if (currentInput != null) {
            for (int i = 0; i < currentInput.length(); i++)
                if (currentInput.charAt(i) == '.') {
                    hasDot = true;
                    break;
                }
        }
        if (!hasDot) {
            if ("".equals(currentInput))
                currentInput = currentInput + "0.";
            else
                currentInput = currentInput + ".";
        }
        answerEditText.setText(currentInput);
    }

    /**
     * Writes the bitmap to lock_bg.jpg in internal storage as JPEG at quality 100 on a background
     * thread. IO errors are printed and otherwise ignored.
     */
    void saveLockBackground(Context context, final Bitmap bmp) {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return this.writeBitmapFile((Void[]) params);
            }

            protected Void writeBitmapFile(Void... unused) {
                try {
                    FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/" + "lock_bg.jpg"));

                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Needs API 23 or higher. Generates an AES/CBC/PKCS7 key under keyAlias that requires user
     * authentication, so it can only back a fingerprint-authorised cipher. Any exception is
     * swallowed, and initCipher then returns false.
     */
    protected void createFingerprintKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyStore.load(null);
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Relies on createFingerprintKey having assigned keyStore. If it is still null or the key is
     * missing, the exception is caught and false is returned, and onCreate then skips fingerprint
     * listening. On success the cipher is ready for encryption and can be wrapped in a
     * CryptoObject.
     */
    public boolean initCipher() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restarts fingerprint listening when returning to the activity, after clearing the cancelled
     * state left by onPause; this path uses FingerprintResultListener.
     */
    @Override
    protected void onResume() {
        if (fingerprintHelper != null && fingerprintHelper.callback != null) {
            fingerprintHelper.resetCancellation();
            fingerprintHelper.startListening(fingerprintManager, cryptoObject, new FingerprintResultListener());
        }
        super.onResume();
    }

    /**
     * Stops listening while the activity is not in the foreground; onResume starts it again.
     */
    @Override
    protected void onPause() {
        if (fingerprintHelper != null && fingerprintHelper.callback != null) {
            fingerprintHelper.cancelListening();
        }
        super.onPause();
    }

    /**
     * nextInt(2) yields 0 or 1. A 0 always shows the exit dialog; a 1 shows the rating dialog
     * unless RATE_PRE is already set, in which case the exit dialog appears.
     */
    @Override
    public void onBackPressed() {
        boolean onRatePre = ratePrefs.getBoolean("RATE_PRE", false);
        Random r = new Random();
        int Low = 0;
        int High = 2;
        int Result = r.nextInt(High - Low) + Low;
        if (Result % 2 == 0) {
            onExitRequested();
        } else if (!onRatePre) {
            showRateDialog();
        } else {
            onExitRequested();
        }
    }


    /**
     * All three buttons share one CloseDialogListener, which tells them apart by view id.
     */
    public void showRateDialog() {
        rateDialog = new Dialog(this, R.style.Dialog_No_Border);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(CalculatorActivity.this);
        View dialogView = inflater.inflate(R.layout.close_dialog, null);
        TextView btnYes = (TextView) dialogView.findViewById(R.id.cadbtnYes);
        TextView btnNo = (TextView) dialogView.findViewById(R.id.cadbtnNo);
        TextView btnRateMore = (TextView) dialogView.findViewById(R.id.cadbtnMore);
        btnYes.setOnClickListener(new CloseDialogListener());
        btnNo.setOnClickListener(new CloseDialogListener());
        btnRateMore.setOnClickListener(new CloseDialogListener());
        rateDialog.setContentView(dialogView);
        rateDialog.show();
    }

    /**
     * Opens the store listing for this package through the market scheme, falling back to the web
     * listing when no app handles that scheme.
     */
    private void rateApp() {
        final String appPackageName = rateContext.getPackageName(); // getPackageName() from Context or Activity object
        try {
            rateContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            rateContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Moves the banner ad into the dialog's container. Confirm calls exitApp, and the negative
     * button only dismisses the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_exit);
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_ads,null);
        RelativeLayout llAds = (RelativeLayout)view.findViewById(R.id.ll_ads_container_exit);
        showBannerInGroup(llAds,bannerAd);
        builder.setView(view);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApp();

            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }
    /**
     * A view can have only one parent, so the ad is detached from any other container first and
     * left alone if it is already in groupAd. A null ad hides the container, and any exception is
     * ignored.
     */
    public static void showBannerInGroup(ViewGroup groupAd, AdView bannerAd) {
        try {
            if (bannerAd != null) {
                if (bannerAd.getParent() != null){
                    if (bannerAd.getParent() == groupAd){
                        return;
                    }else
                        ((ViewGroup) bannerAd.getParent()).removeAllViews();
                }
                groupAd.setVisibility(View.VISIBLE);
                groupAd.removeAllViews();
                groupAd.addView(bannerAd);
            } else {
                groupAd.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Creates the banner once, since later calls find it non-null, and makes it visible when the
     * ad finishes loading.
     */
    private void loadBannerAd(Context mcontext) {
        if (bannerAd == null)
            bannerAd = AdsUtils.createBannerAd(mcontext, getString(R.string.banner_med_exit), new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (bannerAd != null)
                        bannerAd.setVisibility(View.VISIBLE);
                }
            });
    }
    /**
     * Calls the superclass back handling directly, skipping this class's dialog logic. It then
     * dismisses the exit dialog and closes every activity in the task with finishAffinity.
     */
    public void exitApp()  {
        super.onBackPressed();
        if (exitDialog != null)
            exitDialog.dismiss();
        finishAffinity();
    }

    private void onExitRequested() {
        showExitDialog();
    }


    /**
     * Yes opens the store listing, records RATE_PRE and closes all activities. No only dismisses
     * the dialog. More records RATE_PRE and finishes this activity.
     */
    class CloseDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cadbtnYes:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                    }
                    rateEditor = ratePrefs.edit();
                    rateEditor.putBoolean("RATE_PRE", true);
                    rateEditor.commit();
                    rateDialog.dismiss();
                    finishAffinity();
                    break;
                case R.id.cadbtnNo:
                    rateDialog.dismiss();
                    break;
                case R.id.cadbtnMore:
                    rateEditor = ratePrefs.edit();
                    rateEditor.putBoolean("RATE_PRE", true);
                    rateEditor.commit();
                    rateDialog.dismiss();
                    finish();
                    break;
            }
        }
    }

    /**
     * Separate "MY_PRE" preferences whose RATE_PRE flag, once true, stops onBackPressed from
     * offering the rating dialog.
     */
    private SharedPreferences ratePrefs;
    private SharedPreferences.Editor rateEditor;
    private Dialog rateDialog;
    private Context rateContext;

    /**
     * A rating of 3 or more opens the store listing, sets RATE_PRE and closes the rating dialog
     * and this activity. Lower ratings do nothing.
     */
    class RatingListener implements RatingBar.OnRatingBarChangeListener {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (rating >= 3) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                SharedPreferences.Editor editor = ratePrefs.edit();
                editor.putBoolean("RATE_PRE", true);
                editor.commit();
                rateDialog.dismiss();
                finish();
            }
        }
    }
    /**
     * Implemented by DeleteListener, which the delete button receives in onCreate.
     */
    public interface KeyRepeatListener {
        void onRepeat();
    }

    /**
     * Runs on every display change, including results set by the operator handlers. A
     * case-insensitive match with the password or its reverse navigates right away unless
     * needEqual is set.
     */
    class PasswordTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().equalsIgnoreCase(password)) {
                if (!needEqual)
                    openMainMenu();
            } else if (s.toString().equalsIgnoreCase(reversedPassword)) {
                if (!needEqual)
                    openAppLockList();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Each repeat removes one character, or resets once the input is empty.
     */
    class DeleteListener implements KeyRepeatListener {
        @Override
        public void onRepeat() {
            onClickListener_del(null);
        }
    }

    /**
     * Callback used when listening restarts in onResume: success opens the main menu, and failure
     * vibrates for 100 ms.
     */
    class FingerprintResultListener implements FingerprintAuthHandler.AuthCallback {
        @Override
        public void onSuccess() {
            openMainMenu();

        }

        @Override
        public void onFailure() {
            vibrator.vibrate(100);
        }
    }

    /**
     * Callback used for the first listening session started in onCreate; it behaves the same as
     * FingerprintResultListener.
     */
    class FingerprintAuthListener implements FingerprintAuthHandler.AuthCallback {
        @Override
        public void onSuccess() {
            openMainMenu();

        }

        @Override
        public void onFailure() {
            vibrator.vibrate(100);
        }
    }
}
