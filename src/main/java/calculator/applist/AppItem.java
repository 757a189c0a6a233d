/*
 * Row data for the app-lock list; header rows are the only ones that cannot be locked or tapped.
 */
package calculator.applist;

import android.graphics.drawable.Drawable;

/**
 * One row of the app-lock list: a header, the Wifi or Bluetooth row, or a launchable app.
 */
public class AppItem {

	public String packageName;
	public String label;
	public Drawable icon;
	public boolean locked;
	boolean header;

	public boolean isLockable() {
		return !header;
	}
}
