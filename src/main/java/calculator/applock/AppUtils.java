/*
 * Static helpers plus process-wide state that screens and services read: the font, night-mode
 * flag, calculator colour and screen size are plain static fields holding whatever was last
 * assigned in this process. The three action strings carry the broadcasts between screens,
 * MyAppLockService and LockWatcher: start reloads the lock list and resumes polling, stop ends the
 * service and, in accessibility mode, reloads, and refresh reloads. Both bitmap helpers decode
 * twice, bounds first and then subsampled, so large images are kept near the requested size.
 */
package calculator.applock;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared helpers of the vault and the app lock: call and screen state, the package in front, bitmap
 * decoding, night mode and the lock service's broadcast actions.
 */
public class AppUtils {

	public static final String ACTION_START_SERVICE = "com.cyneto.hide_photo_videos_lock.START_SERVICE";
	public static final String actionStopService = "com.cyneto.hide_photo_videos_lock.STOP_SERVICE";
	public static final String ACTION_REFRESH_LOCK = "com.cyneto.hide_photo_videos_lock.REFRESH_LOCK";

	/** Font from assets/tf.ttf, set by the first screen that loads it. */
	public static Typeface typeface;

	public static boolean isNightMode;

	public static int calcColor;

	public static int screenWidth;

	public static int screenHeight;

	/** True while a call is ringing or active. */
	public static boolean isInCall(TelephonyManager telephonyManager) {
		// Ringing and off-hook both count, because only CALL_STATE_IDLE returns false.
		return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * The package of the last activity moved to the front during the last hour, from the usage
	 * events; "" when there is none.
	 */
	public static String getForegroundPackage(Context context) {
		UsageStatsManager usageStatsManager = (UsageStatsManager) context
				.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		// Events come in time order, so overwriting packageName on each MOVE_TO_FOREGROUND leaves
		// the latest one; one Event object is reused for every read.
		UsageEvents events = usageStatsManager.queryEvents(now - 60 * 60 * 1000, now);
		String packageName = "";
		UsageEvents.Event event = new UsageEvents.Event();
		while (events != null && events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				packageName = event.getPackageName();
			}
		}
		return packageName;
	}

	public static Bitmap loadAssetBitmap(Context context, String path, int width, int height) {
		try {
			InputStream in = context.getAssets().open(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills in the size; the asset is opened again because that pass
			// consumed the stream.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			in = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable asset yields null, which callers must handle.
			return null;
		}
	}

	public static Bitmap decodeFileBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Same two-pass decode for a file path; BitmapFactory returns null when the file cannot be
		// decoded.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The largest power of two that keeps both sides at least the requested size. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		// Example: a 4000x3000 image for 500x500 halves to 2000x1500; the loop doubles 1 to 2 to 4
		// and stops when 1500/4 = 375 drops below 500, so 4 decodes to 1000x750 with both sides
		// still at least 500. Images no larger than the request keep 1.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static void loadNightMode(Context context) {
		// Only the flag is loaded here; applyNightMode(View) reads it, so this has to run before a
		// screen applies its overlay.
		isNightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNightMode", false);
	}

	public static void applyNightMode(Context context, boolean nightMode) {
		isNightMode = nightMode;
	}

	/** Shows the dark overlay view while night mode is on. */
	public static void applyNightMode(View overlay) {
		// Alpha is set along with visibility, so an overlay faded elsewhere comes back fully
		// opaque.
		overlay.setVisibility(isNightMode ? View.VISIBLE : View.GONE);
		overlay.setAlpha(isNightMode ? 1 : 0);
	}

	public static void launchApp(Context context, PackageManager packageManager, String packageName) {
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// A package without a launcher activity gives a null intent and nothing starts;
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * After a right PIN or pattern on the Wifi (wifi true) or Bluetooth lock: clears
	 * "wifiDisabled"/"btDisabled" before switching that radio on, so LockWatcher lets it pass.
	 */
	public static void enableRadio(Context context, boolean wifi) {
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(wifi ? "wifiDisabled" : "btDisabled", false).commit();
			if (wifi)
				((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
			else
				BluetoothAdapter.getDefaultAdapter().enable();
		} catch (Exception e) {
			// Any failure, such as the system refusing to toggle the radio, only shows a toast.
			Toast.makeText(context.getApplicationContext(), "not able to start " + (wifi ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isScreenOn(PowerManager powerManager) {
		return powerManager.isInteractive();
	}

	public static void scanMediaFile(Context context, File file, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { mimeType }, null);
	}

	/** True when WindowChangeDetectingService is among the enabled accessibility services. */
	public static boolean isAccessibilityServiceEnabled(Context context) {
		String enabled = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (enabled == null) {
			return false;
		}
		ComponentName service = new ComponentName(context, WindowChangeDetectingService.class);
		// The setting is a colon-separated list of flattened component names; each is unflattened
		// and compared as a ComponentName, so both the short and full class forms match.
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
		splitter.setString(enabled);
		for (String name : splitter) {
			if (service.equals(ComponentName.unflattenFromString(name))) {
				return true;
			}
		}
		return false;
	}

	/** The size in sp scaled to the screen width, against a 320 dp wide screen. */
	public static float getScaledTextSize(float size, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: on a 1080 px wide screen at density 3 (360 dp), 14 gives 14 * 1080 / 960 =
		// 15.75.
		return size * metrics.widthPixels / (320 * metrics.density);
	}

	public static float dpToPx(float dp, Context context) {
		// For example 8 dp at density 2.5 gives 20 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
