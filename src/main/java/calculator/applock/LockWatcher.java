/*
 * Decides when to show the lock screen and keeps its lock set current with broadcasts. The caller
 * passes each package seen in front to needsLock. reload refills the set from the database on
 * screen off, refresh or stop. For the Wifi and Bluetooth locks it turns the radio back off as it
 * comes on, sets a disabled flag and opens the lock screen, and AppUtils.enableRadio clears that
 * flag so the next switch-on passes. The owner must call unregister when done.
 */
package calculator.applock;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import secret.applock.lockpattern.LockPatternActivity;

/**
 * The lock decision MyAppLockService and WindowChangeDetectingService share. lockedPackages holds
 * the locked packages that still need unlocking; the lock screens remove the one they unlock. It
 * also follows screen off (relock), the Wifi/Bluetooth locks, new installs ("instaLock") and the
 * refresh broadcast.
 */
class LockWatcher extends BroadcastReceiver {

	final Context context;
	final boolean fromAccess;
	final SharedPreferences prefs;
	/**
	 * Exposed by reference as MyAppLockService.lockedPackages, so removals made there change what
	 * needsLock returns.
	 */
	final Set<String> lockedPackages = new HashSet<String>();
	/** The last package seen in front, other than this app. */
	String lastPackage;
	boolean wifiLockShown, btLockShown;

	LockWatcher(Context context, boolean fromAccess) {
		this.context = context;
		this.fromAccess = fromAccess;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// reload runs before any receiver is registered, so the set is full before the first
		// check.
		reload();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(AppUtils.ACTION_REFRESH_LOCK);
		// Leaving the app list in accessibility mode sends only the stop broadcast: reload on it here.
		if (fromAccess)
			filter.addAction(AppUtils.actionStopService);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		register(filter);
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// PACKAGE_ADDED only matches a filter with the package data scheme, hence the separate
		// filter.
		packageFilter.addDataScheme("package");
		register(packageFilter);
	}

	void register(IntentFilter filter) {
		// From Android 13 a runtime receiver must declare whether it is exported; system
		// broadcasts still arrive at a non-exported one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(this, filter);
	}

	/** Every locked package needs unlocking again. */
	void reload() {
		lockedPackages.clear();
		lockedPackages.addAll(new AppLockManager(context).getLockedApps());
		// Clearing lastPackage makes the app now in front count as new on the next call, so after
		// screen off it is locked again at once.
		lastPackage = null;
	}

	boolean isActive() {
		return prefs.getBoolean("startApplock", false) && !prefs.getBoolean("isFrozen", false);
	}

	/**
	 * Called with the package now in front; true when it is a locked package that still needs
	 * unlocking. With "immediately" on, the locked package that left the front is locked again.
	 */
	boolean needsLock(String foreground) {
		// A repeat of the same package returns false, so polling opens the lock once per entry
		// into an app rather than on every tick. This app returns early without touching
		// lastPackage, so going back from its lock screen to the same app counts as a repeat.
		if (!isActive() || foreground == null || foreground.length() == 0
				|| foreground.equals(lastPackage) || foreground.equals(context.getPackageName()))
			return false;
		// Example with "immediately" on: A was unlocked and taken out of the set, then the user
		// moves from A to B; this re-adds A, so going back to A locks it. With it off, A stays
		// unlocked until the next reload. Re-reading the database skips apps that were unlocked in
		// the list meanwhile.
		if (lastPackage != null && prefs.getBoolean("immediately", true)
				&& new AppLockManager(context).getLockedApps().contains(lastPackage))
			lockedPackages.add(lastPackage);
		lastPackage = foreground;
		return lockedPackages.contains(foreground);
	}

	/** The PIN screen, or the pattern screen when "isPattern" is on, as a new task. */
	Intent lockScreenIntent() {
		Intent intent;
		if (prefs.getBoolean("isPattern", false)) {
			intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context,
					LockPatternActivity.class);
			intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
		} else {
			intent = new Intent(context, AppLockActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	void openLockScreen() {
		context.startActivity(lockScreenIntent().putExtra("fromAccess", fromAccess));
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action) || AppUtils.ACTION_REFRESH_LOCK.equals(action)
				|| AppUtils.actionStopService.equals(action)) {
			reload();
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// Updates carry EXTRA_REPLACING and are skipped, so only fresh installs are locked;
			// the package goes into both the database and the in-memory set so it locks without
			// waiting for a reload.
			if (prefs.getBoolean("instaLock", false)
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				String packageName = intent.getData().getSchemeSpecificPart();
				new AppLockManager(context).setLockState(packageName, 1);
				lockedPackages.add(packageName);
			}
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// isInitialStickyBroadcast filters out the current state delivered at registration, so
			// a radio that is already on does not trigger the lock when the watcher starts.
			if (isInitialStickyBroadcast() || !isActive() || !prefs.getBoolean("wifiLock", false)
					|| intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) != WifiManager.WIFI_STATE_ENABLED)
				return;
			// The right PIN or pattern clears "wifiDisabled" before switching the radio on: let that one pass.
			if (wifiLockShown && !prefs.getBoolean("wifiDisabled", false)) {
				// Reset so the following switch-on is challenged again.
				wifiLockShown = false;
				return;
			}
			((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.setWifiEnabled(false);
			// While the flag is still true, any further switch-on, such as the user trying again,
			// is turned off and the lock reopened.
			prefs.edit().putBoolean("wifiDisabled", true).commit();
			wifiLockShown = true;
			openRadioLock("wifiLock");
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			if (isInitialStickyBroadcast() || !isActive() || !prefs.getBoolean("btLock", false)
					|| intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) != BluetoothAdapter.STATE_ON)
				return;
			// Same handshake as Wifi, using btLockShown and "btDisabled".
			if (btLockShown && !prefs.getBoolean("btDisabled", false)) {
				btLockShown = false;
				return;
			}
			BluetoothAdapter.getDefaultAdapter().disable();
			prefs.edit().putBoolean("btDisabled", true).commit();
			btLockShown = true;
			openRadioLock("btLock");
		}
	}

	void openRadioLock(String extra) {
		// The extra names the radio for the lock screen; fromAccess is not added for these.
		context.startActivity(lockScreenIntent().putExtra(extra, true));
	}

	void unregister() {
		// Both filters registered this one receiver, so a single call removes every registration.
		context.unregisterReceiver(this);
	}
}
