/*
 * Feeds the package of each new foreground window to a LockWatcher, and opens the lock screen when
 * the watcher says that package needs locking. onCreate must run before events arrive, because it
 * builds the watcher and publishes the watcher's locked set in the static field. onDestroy
 * unregisters the watcher and clears that field.
 */
package calculator.applock;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.Set;

/**
 * The accessibility form of the lock service: the package in front comes from window changes, and
 * LockWatcher decides as it does for MyAppLockService. Lock screens opened here get "fromAccess".
 */
public class WindowChangeDetectingService extends AccessibilityService {

	/** The locked package the lock screen was last opened for. */
	public static String lockedPackage;
	/** The locked packages that still need unlocking; null while the service is not running. */
	public static Set<String> lockedPackages;

	LockWatcher watcher;

	@Override
	public void onCreate() {
		super.onCreate();
		watcher = new LockWatcher(this, true);
		// The watcher's own set object is shared, not a copy, so changes made through this static
		// field act on the watcher.
		lockedPackages = watcher.lockedPackages;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Only window state changes carry the package now in front; other event types, and events
		// without a package, are ignored.
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
				|| event.getPackageName() == null)
			return;
		String foreground = event.getPackageName().toString();
		if (watcher.needsLock(foreground)) {
			// Stored before the lock screen opens, so the static field already names this package
			// when it starts.
			lockedPackage = foreground;
			watcher.openLockScreen();
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onDestroy() {
		watcher.unregister();
		// Null marks the service as stopped for readers of this static field.
		lockedPackages = null;
		super.onDestroy();
	}
}
