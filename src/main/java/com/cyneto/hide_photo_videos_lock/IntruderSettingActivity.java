/*
 * Shows and saves the intruder-detector settings kept in default SharedPreferences. Two switches
 * store the "isSelfie" and "isMute" flags, a list dialog stores the "tryCount" attempt limit, and
 * a help row plays a shutter sound with an explanation dialog. When the "faceDown" preference is
 * on, an accelerometer listener is added in onCreate and onResume and removed in onStop. It reacts
 * once to the phone lying face down by going home, launching a saved package or opening a saved
 * URL. When a TelephonyManager was obtained, onStop also schedules a one-second check that closes
 * this and other open app screens if a call is active, another app is in front or the screen is
 * off, and onResume cancels that pending check.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.AppUtils;
import calculator.applock.ListApplicationActivity;

import java.util.Timer;
import java.util.TimerTask;

public class IntruderSettingActivity extends AppCompatActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	SwitchCompat enableSwitch, shutterSwitch;
	TextView intruderText, countText;
	/**
	 * Shared editor from prefs.edit(); every put is followed by commit(), so each change is
	 * written at once and synchronously.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
	MediaPlayer shutterPlayer;
	/**
	 * A new Timer is made on every onStop, because a Timer cancelled by onResume cannot schedule
	 * again.
	 */
	Timer lockTimer;
	View nightModeView, enableRow, soundRow;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	private SensorEventListener faceDownListener = new FaceDownListener();
	/**
	 * Set by the first face-down reading so the chosen action runs once; while it stays true,
	 * later readings return early.
	 */
	boolean faceDownTriggered;
	SensorManager sensorManager;
	Sensor accelerometer;
	/**
	 * Face-down action read from "selectedPos": 0 goes to the home screen, 1 launches the package
	 * in "Package_Name", 2 opens "URL_Name" with a view intent, and any other value does nothing.
	 */
	public int selectedPosition;
	String url;

	@Override
	public View onCreateView(View parent, String name, Context context,
                             AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_intruder_setting);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		nightModeView = findViewById(R.id.viewNightMode);
		AppUtils.applyNightMode(nightModeView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		intruderText = (TextView) findViewById(R.id.tvIntruder);
		intruderText
				.setText(getString(R.string.intruder_detector_is_turned)
						+ " ");
		countText = (TextView) findViewById(R.id.tvCount);
		// The attempt limit shows 1 when "tryCount" was never saved.
		countText.setText(prefs.getInt("tryCount", 1) + " times");
		enableSwitch = (SwitchCompat) findViewById(R.id.enable_btn);
		shutterSwitch = (SwitchCompat) findViewById(R.id.shutter_btn);
		// Switch states are restored before the listeners are attached below, so restoring them
		// does not fire onCheckedChanged and rewrite the same preferences.
		enableSwitch.setChecked(prefs.getBoolean("isSelfie", true));
		shutterSwitch.setChecked(prefs.getBoolean("isMute", true));
		enableSwitch.setOnCheckedChangeListener(this);
		shutterSwitch.setOnCheckedChangeListener(this);
		enableRow = findViewById(R.id.rlEnable);
		soundRow = findViewById(R.id.rlSound);
		findViewById(R.id.rl_tryCount).setOnClickListener(this);
		findViewById(R.id.rl_help).setOnClickListener(this);
		enableRow.setOnClickListener(this);
		soundRow.setOnClickListener(this);
        // The sensor is set up only when "faceDown" is on; otherwise sensorManager stays null and
        // onResume and onStop skip it. An empty accelerometer list makes get(0) throw, and the
        // empty catch swallows that.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                selectedPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                accelerometer = sensorManager.getSensorList(
                        Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(faceDownListener, accelerometer,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {

        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both switches land here, whether tapped directly or toggled through their rows in onClick.
	 * The new state is committed at once, and any other id commits nothing new.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.enable_btn:
			editor.putBoolean("isSelfie", isChecked);
			break;

		case R.id.shutter_btn:
			editor.putBoolean("isMute", isChecked);
			break;
		}
		editor.commit();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rlEnable:
				// Toggling the switch fires onCheckedChanged, which stores the change, so the rows
				// need no preference code of their own.
				enableSwitch.setChecked(!enableSwitch.isChecked());
				break;

			case R.id.rlSound:
                shutterSwitch.setChecked(!shutterSwitch.isChecked());
                break;

            case R.id.rl_tryCount:
                // TryCountListener stores the number chosen here: position 2 saves 3, the last one 10.
                CharSequence[] countItems = new CharSequence[]{"1 times", "2 times", "3 times", "4 times", "5 times", "6 times", "7 times", "8 times", "10 times"};
                AlertDialog.Builder builder;
                // Uses the Material light alert theme on API 21 and above and the default dialog
                // theme below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(IntruderSettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(IntruderSettingActivity.this);
                }
                builder.setTitle(getString(R.string.wrong_password_attempts));
                builder.setItems(countItems, new TryCountListener());
                builder.create().show();
                break;
            case R.id.rl_help:
                // Plays the shutter sound along with the explanation dialog. The player kept in
                // the field is released before the next one and in onDestroy.
                if (shutterPlayer != null) {
                    shutterPlayer.release();
                }
                shutterPlayer = MediaPlayer.create(getApplicationContext(), R.raw.shuttersound);
                shutterPlayer.start();
                final Dialog _dialog = new Dialog(this, R.style.CustomDialogTheme);
                final View _dialogView = getLayoutInflater().inflate(R.layout.selfie_dialog, null);
                _dialogView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        _dialog.dismiss();
                    }
                });
                _dialog.setContentView(_dialogView);
                _dialog.show();
                // The dialog view fades out and, when that animation ends, fades back in.
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _dialogView.startAnimation(AnimationUtils.loadAnimation(
                                getApplicationContext(),
                                R.anim.abc_fade_in));
                    }
                });
                _dialogView.startAnimation(fadeOutAnimation);
                break;
		}
	}

	@Override
	protected void onDestroy() {
		if (shutterPlayer != null) {
			shutterPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
        // The listener is removed while the screen is not visible and added again in onResume.
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(faceDownListener);
        } catch (Exception e) {

        }
		// LockCheckTask runs on the Timer thread after 1000 ms, unless onResume cancels it first.
		if (telephonyManager != null) {
			lockTimer = new Timer();
			lockTimer.schedule(new LockCheckTask(), 1000);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Cancelling here drops a lock check from onStop when the user comes back within a second.
		if (lockTimer != null) {
			lockTimer.cancel();
		}
        try {
            if (sensorManager != null)
                sensorManager.registerListener(faceDownListener, accelerometer,
                        SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {

        }
		super.onResume();
	}

	/**
	 * Gets accelerometer readings at normal delay; values[2] is the acceleration in m/s² along the
	 * axis pointing out of the screen, so gravity makes it near -9.8 when the screen faces down.
	 */
	class FaceDownListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // Phone lying face down: z-axis gravity between -10 and -9
                if (!(9.0f < z && z < 10.0f)) {
                    // Example: z = -9.8 passes both bounds and, on the first such event, runs the
                    // action. A z of -9.0 or -10.0, or any event after the first, returns here.
                    // Readings between 9 and 10 (face up) skip the block.
                    if (z <= -10.0f || z >= -9.0f || faceDownTriggered) {
                        return;
                    }
                    faceDownTriggered = true;
                    if (selectedPosition == 1) {
                        String pkgName = prefs.getString("Package_Name", null);
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(), pkgName);
                    }
                    if (selectedPosition == 2) {
                        url = prefs.getString("URL_Name", null);
                        // Any exception from a launch is caught below after faceDownTriggered is
                        // already set, so the action is not tried again.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    if (selectedPosition == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception e) {

            }
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	}

	/**
	 * Turns the chosen list row into a stored attempt count, using the mapping noted at the item
	 * array, and updates the count label.
	 */
	class TryCountListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Rows 0 to 7 give which + 1 (row 5 gives 6), and row 8 gives 10, matching the labels.
			int count = which < 8 ? which + 1 : 10;
			countText.setText(count + " times");
			editor.putInt("tryCount", count);
			editor.commit();
		}
	}

	/**
	 * Runs on the Timer's background thread, not the UI thread, one second after onStop.
	 */
	class LockCheckTask extends TimerTask {
		public void run() {
			try {
				// Being in a call or having another package in front closes this screen and each
				// other app screen whose static reference is set.
				if (AppUtils.isInCall(telephonyManager)
						|| !AppUtils.getForegroundPackage(getApplicationContext()).equals(
								getPackageName())) {
					finish();
					if (ListApplicationActivity.instance != null) {
						ListApplicationActivity.instance.finish();
					}
					if (ApplockSettingActivity.instance != null) {
						ApplockSettingActivity.instance.finish();
					}
					if (AppIntruderActivity.instance != null) {
						AppIntruderActivity.instance.finish();
					}
					if (SettingActivity.instance != null) {
						SettingActivity.instance.finish();
					}
					if (MainActivity.currentActivity != null) {
						MainActivity.currentActivity.finish();
					}
				}
				// This is checked apart from the block above. With the screen off, the same
				// screens are finished and the calculator screen is started with CLEAR_TOP, which
				// drops activities above it if it is already in the task.
				if (!AppUtils.isScreenOn(powerManager)) {
					finish();
					if (ListApplicationActivity.instance != null) {
						ListApplicationActivity.instance.finish();
					}
					if (ApplockSettingActivity.instance != null) {
						ApplockSettingActivity.instance.finish();
					}
					if (AppIntruderActivity.instance != null) {
						AppIntruderActivity.instance.finish();
					}
					if (SettingActivity.instance != null) {
						SettingActivity.instance.finish();
					}
					if (MainActivity.currentActivity != null) {
						MainActivity.currentActivity.finish();
					}
					Intent intent = new Intent(getApplicationContext(),
							CalculatorActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception e) {
				// Any exception ends this check after being printed; nothing reschedules it.
				e.printStackTrace();
			}
		}
	}
}
