/*
 * Screen that lists apps and lets the user toggle app locks. On creation it forces pattern
 * creation while "passSet" is unset or true, writes a default lock_bg.jpg if none exists, asks for
 * usage access on Lollipop and later, and arms a face-down accelerometer action when "faceDown" is
 * set. Taps flip an app's lock state in AppLockManager; list positions 1 and 2 also store
 * "wifiLock" and "btLock" preferences. onPause starts or stops the lock service depending on
 * whether any app is locked, unless "isFrozen" is set. onStop schedules a one-second check that
 * closes this screen and MainActivity.currentActivity when a call is active or another app is in
 * front, and launches CalculatorActivity when the screen is off.
 */
package calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applist.AppItem;
import calculator.applist.AppListAdapter;
import com.cyneto.hide_photo_videos_lock.CalculatorActivity;
import com.cyneto.hide_photo_videos_lock.DialogHelper;
import com.cyneto.hide_photo_videos_lock.MainActivity;
import com.cyneto.hide_photo_videos_lock.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.until.AdsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

@SuppressWarnings("deprecation")
public class ListApplicationActivity extends Activity implements
		AdapterView.OnItemClickListener, AppListAdapter.AppListAdapterListener {

	/**
	 * Hidden when the adapter calls hideStatusText.
	 */
	TextView statusText;

	boolean lockRequested;

	AppLockManager lockManager;

	SharedPreferences prefs;

	SharedPreferences.Editor editor;

	private final int PATTERN_REQUEST_CODE = 1231;

	/**
	 * Assigned in onCreate and used as a Context by the timer check, the usage-access dialog and
	 * the service start in onPause.
	 */
	public static ListApplicationActivity instance;

	public static AppListAdapter appListAdapter;

	PowerManager powerManager;

	SensorManager sensorManager;

	/**
	 * Taken from "selectedPos": 0 goes to the home screen, 1 launches the app stored in
	 * "Package_Name", and 2 opens the URL stored in "URL_Name".
	 */
	public int selectedAction;

	Sensor sensor;

	/**
	 * Set on the first face-down reading and not cleared in this class, so the action runs at most
	 * once per instance of this activity.
	 */
	boolean sensorTriggered;

	String url;

	/**
	 * Raised by requestUsageAccess so that leaving for the settings screen does not trip the
	 * close-on-leave check in onStop; onStart clears it again.
	 */
	private boolean usageAccessRequested = false;

	private AdsUtils adsUtils;
	private InterstitialAd interstitialAd;

	@Override
	public void onStart() {
		super.onStart();
		usageAccessRequested = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception e) {
		}

		if (telephonyManager != null) {
			final Timer timer = new Timer();
			// Waits one second so that the foreground app, call state and screen state reflect
			// where the user actually went.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {

						// Closes both screens when a call is active, or when the foreground
						// package name no longer contains this app's package, unless usage access
						// was just requested.
						if ((AppUtils.isInCall(telephonyManager)
								|| !AppUtils.getForegroundPackage(ListApplicationActivity.instance)
								.contains(getPackageName())) && !usageAccessRequested) {
							if (MainActivity.currentActivity != null) {
								MainActivity.currentActivity.finish();
								MainActivity.currentActivity = null;
							}
							ListApplicationActivity.this.finish();

						}
						// Checked independently of the branch above, so a screen-off stop also
						// brings up the calculator screen.
						if (!AppUtils.isScreenOn(powerManager)) {
							startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));

							if (MainActivity.currentActivity != null) {
								MainActivity.currentActivity.finish();
								MainActivity.currentActivity = null;
							}

							ListApplicationActivity.this.finish();

						}
					} catch (Exception e) {
					}
					// One check per stop: the timer thread ends with it.
					timer.cancel();
				}
			}, 1000);
		}
	}

	TelephonyManager telephonyManager;

	@Override
	protected void onPause() {
		// Any locked app counts; with none locked, the service is told to stop.
		boolean locked = false;
		if (lockManager != null) {
			if (lockManager.getLockedApps().size() > 0)
				locked = true;		}

		if (adView != null) {
			adView.pause();
		}

		// While "isFrozen" is true, leaving this screen changes neither the "startApplock"
		// preference nor the service.
		if (!prefs.getBoolean("isFrozen", false)) {
			if (locked) {
				editor.putBoolean("startApplock", true);
				editor.commit();

				// With "isAccess" set, only the stop broadcast is sent, even when apps are locked.
				// Otherwise MyAppLockService is started directly and the start broadcast is sent
				// as well.
				if (prefs.getBoolean("isAccess", false)) {
					sendBroadcast(new Intent(AppUtils.actionStopService));
				} else {
					startService(new Intent(instance, MyAppLockService.class));
					sendBroadcast(new Intent(AppUtils.ACTION_START_SERVICE));
				}
			} else {

				editor.putBoolean("startApplock", false);
				editor.commit();
				sendBroadcast(new Intent(AppUtils.actionStopService));

			}
		}

		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_applist);

		interstitialAd = new InterstitialAd(this);

		adsUtils = new AdsUtils(this);
		adsUtils.loadInterstitial(interstitialAd);

		instance = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// "hideAd" defaults to true, so the banner is only requested when that preference is
		// explicitly false.
		if (!prefs.getBoolean("hideAd", true)) {
			adView = (AdView) findViewById(R.id.adView);

			AdRequest adRequest = new AdRequest.Builder().build();

			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}

		AppUtils.applyNightMode(findViewById(R.id.viewNightMode));

		findViewById(R.id.all_ll).setBackgroundColor(
				this.getResources().getColor(
						R.color.toolbar_color_unselected));

		// Loaded into a shared static field that other screens can read.
		AppUtils.typeface = Typeface.createFromAsset(this.getAssets(), "tf.ttf");

		statusText = (TextView) findViewById(R.id.textView2);

		powerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);

		telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		editor = prefs.edit();

		ListView listView = (ListView) findViewById(R.id.listView1);

		appListAdapter = new AppListAdapter(this);
		appListAdapter.setListener(this);

		listView.setAdapter(appListAdapter);
		listView.setOnItemClickListener(this);

		lockManager = new AppLockManager(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The first run writes the bundled wallpaper1 at full screen size, so the lock screen
		// always has a background file.
		if (!new File(getFilesDir() + "/lock_bg.jpg").exists()) {
			saveLockBackground(
					this,
					AppUtils.loadAssetBitmap(this, "bg/wallpaper1.jpg", metrics.widthPixels,
							metrics.heightPixels));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// The dialog is posted 500 ms later, and only if some activity can handle the
			// usage-access settings intent.
			if (! DialogHelper.hasUsageAccess(instance)) {
				// show dialog after 500 ms.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(canHandleIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
								)
							DialogHelper.showPermissionDialog(instance);
					}
				}, 500);

			}
		}
		// "passSet" defaults to true, so a fresh install opens pattern creation. onActivityResult
		// then clears the flag or closes this screen.
		if (prefs.getBoolean("passSet", true)) {

			lockRequested = true;

			startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
					null, this, LockPatternActivity.class),
					PATTERN_REQUEST_CODE);
		}

		findViewById(R.id.rlHint).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							builder = new AlertDialog.Builder(
									ListApplicationActivity.this,
									android.R.style.Theme_Material_Light_Dialog_Alert);
						else
							builder = new AlertDialog.Builder(
									ListApplicationActivity.this);

						builder.setTitle(getString(R.string.suggestion));

						builder.setIcon(R.drawable.icon_hint);

						builder.setMessage(getResources().getString(
								R.string.hint_applock));

						builder.setNeutralButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {

										dialog.dismiss();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();


					}
				});

		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.rlSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(getApplicationContext(),
							ApplockSettingActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					// The retry adds FLAG_ACTIVITY_NEW_TASK. The interstitial is requested after
					// either path.
					Intent intent = new Intent(getApplicationContext(),
							ApplockSettingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

				overridePendingTransition(R.anim.activitychange,
						android.R.anim.fade_out);
				adsUtils.showInterstitial(interstitialAd);
			}
		});

		try {
			// If anything here throws, such as when there is no accelerometer so get(0) fails, the
			// exception is swallowed and the face-down action stays off.
			if (prefs.getBoolean("faceDown", false)) {
				selectedAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);

				sensorManager.registerListener(sensorListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}

		// Inserted with state 0 on every creation. The installer package name differs from API 23
		// (M) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			lockManager.insertApp("com.google.android.packageinstaller", 0);
		else
			lockManager.insertApp("com.android.packageinstaller", 0);

		loadAd();
	}

	private void loadAd() {
		// Like the banner set-up in onCreate, no banner while hideAd is on (the default).
		if (prefs.getBoolean("hideAd", true))
			return;
		AdRequest adRequest = new AdRequest.Builder().build();


		adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {

				adView.setVisibility(View.VISIBLE);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		// A created pattern clears "passSet" and sets "isPattern". Any other result for that
		// request shows a message and closes the screen, so the list cannot be used without a
		// pattern.
		if (resultCode == RESULT_OK
				&& requestCode == PATTERN_REQUEST_CODE) {

			editor.putBoolean("passSet", false);
			editor.putBoolean("isPattern", true);
			editor.commit();
			lockRequested = false;
		}else if((requestCode == PATTERN_REQUEST_CODE) && !(resultCode  == RESULT_OK)){
			Toast.makeText(ListApplicationActivity.this,
					getString(R.string.must_create_a_pattern),Toast.LENGTH_LONG).show();
			finish();
		}
	}

	boolean backPressedOnce;

	/**
	 * When MainActivity.currentActivity is set, back works normally. Otherwise a second press
	 * within 2000 ms is needed, and the Handler resets the flag after that window.
	 */
	public void onBackPressed() {

		if(MainActivity.currentActivity != null){
			super.onBackPressed();
		}else{
			if (backPressedOnce) {
				super.onBackPressed();
				return;
			}

			this.backPressedOnce = true;
			Toast.makeText(this, getString(R.string.please_click_back_again),
					Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					backPressedOnce = false;
				}
			}, 2000);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		AppItem item = (AppItem) appListAdapter.getItem(position);

		if (item.isLockable()) {
			// The item and its row icon are updated in place, without refreshing the adapter.
			item.locked = !item.locked;

			ImageView lockImage = ((ImageView) view
					.findViewById(R.id.applist_item_image));

			lockImage.setImageResource(item.locked ? R.drawable.app_lock
					: R.drawable.app_unlock);

			// Positions 1 and 2 are the rows whose lock state is also kept in the "wifiLock" and
			// "btLock" preferences.
			if ((position == 1) || (position == 2)) {

				switch (position) {

				case 1:
					editor.putBoolean("wifiLock", item.locked);
					break;
				case 2:
					editor.putBoolean("btLock", item.locked);
					break;
				}

				editor.commit();

			}

			// Persists 1 for locked and 0 for unlocked.
			lockManager.setLockState(item.packageName, item.locked ? 1 : 0);

		}

	}

	@Override
	public void hideStatusText() {
		statusText.setVisibility(View.GONE);
	}

	/**
	 * Runs the selected action when the device is turned face down
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			try {
				// Retrieve the z value
				float z = sensorEvent.values[2];
				// Gravity is about 9.8 m/s², so z between 9 and 10 means face up and between -10
				// and -9 means face down. For example, -9.7 triggers the action, while a tilted
				// -8.5 does not.
				if (z > 9 && z < 10) {
					// Device is facing up
				} else if (z > -10 && z < -9 && !sensorTriggered) {
					sensorTriggered = true;
					if (selectedAction == 1) {
						AppUtils.launchApp(getApplicationContext(),
								getPackageManager(),
								prefs.getString("Package_Name",
										null));
					}
					if (selectedAction == 2) {
						url = prefs.getString(
								"URL_Name", null);
						startActivity(new Intent(
								Intent.ACTION_VIEW, Uri
										.parse(url)));
					}
					if (selectedAction == 0) {
						Intent startMain = new Intent(
								Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);

					}

				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Not used
		}
	};

	/**
	 * Writes lock_bg.jpg at JPEG quality 100 off the main thread. Failures are only logged, and
	 * the passed context is not used for the path.
	 */
	void saveLockBackground(final Context context, final Bitmap bitmap) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					FileOutputStream out = new FileOutputStream(new File(getFilesDir()
							+ "/lock_bg.jpg"));
					bitmap.compress(
							Bitmap.CompressFormat.JPEG,
							100,
							out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void requestUsageAccess() {
        // Set before leaving so that the onStop check knows the user went to settings on purpose.
        usageAccessRequested = true;
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, USAGE_ACCESS_REQUEST_CODE);
	}

	private AdView adView;
	public static final int USAGE_ACCESS_REQUEST_CODE = 111;

	/**
	 * Registers the sensor listener again, since onStop unregisters it.
	 */
	protected void onResume() {
		if (adView != null) {
			adView.resume();
		}
		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		try {
			if (sensorManager != null)
				sensorManager.registerListener(sensorListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Clears the keep-screen-on flag that onCreate added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
     */
    public boolean canHandleIntent(Intent intent){
		return getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY).size()>0;
	}

	@Override
	public void onStateChanged(boolean state) {
	}
}
