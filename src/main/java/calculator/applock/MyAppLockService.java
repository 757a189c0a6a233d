/*
 * Polls every 500 ms on a main-thread Handler: each tick takes the package in front from AppUtils
 * and, when LockWatcher says it needs locking, records it in lockedPackage and opens the lock
 * screen. onCreate builds the watcher, exposes its set through the static lockedPackages,
 * registers for the start and stop broadcasts and enters the foreground. onStartCommand and the
 * start broadcast begin polling at most once, stop ends the service, and onDestroy undoes each
 * step.
 */
package calculator.applock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.cyneto.hide_photo_videos_lock.CalculatorActivity;
import com.cyneto.hide_photo_videos_lock.R;

import java.util.Set;

/**
 * Watches the package in front (usage events) while "startApplock" is on and "isFrozen" off, and
 * puts the lock screen over a locked one. Runs in the foreground; HelperService drops the
 * notification.
 */
@SuppressWarnings("deprecation")
public class MyAppLockService extends Service {

	/** The locked package the lock screen was last opened for. */
	public static String lockedPackage;
	/** The locked packages that still need unlocking; null while the service is not running. */
	public static Set<String> lockedPackages;

	static final int NOTIFICATION_ID = 11259186;
	static final long CHECK_INTERVAL = 500;

	LockWatcher watcher;
	final Handler handler = new Handler();
	boolean checking;

	/**
	 * Errors are only logged and the next tick is still posted, so one failure does not end the
	 * polling.
	 */
	final Runnable checkForeground = new Runnable() {
		@Override
		public void run() {
			try {
				String foreground = AppUtils.getForegroundPackage(MyAppLockService.this);
				if (watcher.needsLock(foreground)) {
					lockedPackage = foreground;
					watcher.openLockScreen();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	/**
	 * A start broadcast also reloads, putting every locked package back in the set before polling
	 * resumes.
	 */
	final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppUtils.actionStopService.equals(intent.getAction())) {
				stopSelf();
			} else {
				watcher.reload();
				startChecking();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		watcher = new LockWatcher(this, false);
		// The static field and the watcher share one Set, so code that removes a package through
		// it changes what needsLock sees.
		lockedPackages = watcher.lockedPackages;
		IntentFilter filter = new IntentFilter(AppUtils.ACTION_START_SERVICE);
		filter.addAction(AppUtils.actionStopService);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(controlReceiver, filter);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_transparent);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentIntent(PendingIntent.getActivity(this, 0,
				new Intent(this, CalculatorActivity.class), PendingIntent.FLAG_IMMUTABLE));
		builder.setOngoing(true);
		Notification notification = builder.build();
		// The service enters the foreground in onCreate with the ongoing notification, before any
		// command is handled; HelperService.start follows.
		startForeground(NOTIFICATION_ID, notification);
		HelperService.start(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startChecking();
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then rebuilds the watcher.
		return START_STICKY;
	}

	void startChecking() {
		// checking is never reset, so repeated start commands or broadcasts never post a second
		// polling loop.
		if (!checking) {
			checking = true;
			handler.post(checkForeground);
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(checkForeground);
		unregisterReceiver(controlReceiver);
		watcher.unregister();
		// Set back to null so readers can tell the service is no longer running.
		lockedPackages = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
