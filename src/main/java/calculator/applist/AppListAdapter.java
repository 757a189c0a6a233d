/*
 * Builds the app-lock list on an AsyncTask started from the constructor and shows it with two view
 * types. The task reads the locked packages once and lays out a header, the Wifi and Bluetooth
 * rows, a second header, then the launchable apps without duplicates or this app, sorted by label.
 * On the main thread the finished list replaces items, the list is refreshed and the listener is
 * told to hide its status text. Until then the adapter is empty.
 */
package calculator.applist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import calculator.applock.AppLockManager;

/**
 * The app-lock list: a header, Wifi (row 1) and Bluetooth (row 2), a header, then every launchable
 * app by label, each with its lock picture from AppLockManager. Loaded off the main thread.
 */
public class AppListAdapter extends BaseAdapter {

	public interface AppListAdapterListener {
		void hideStatusText();

		void onStateChanged(boolean state);
	}

	/** The names Wifi and Bluetooth are stored under in AppLockManager. */
	public static final String WIFI = "wifi";
	public static final String BLUETOOTH = "bluetooth";

	final Context context;
	final LayoutInflater inflater;
	List<AppItem> items = new ArrayList<AppItem>();
	AppListAdapterListener listener;

	public AppListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Loading starts at once, so a listener only gets hideStatusText if setListener is called
		// before the task finishes, as right after construction.
		new LoadTask().execute();
	}

	public void setListener(AppListAdapterListener listener) {
		this.listener = listener;
	}

	class LoadTask extends AsyncTask<Void, Void, List<AppItem>> {

		@Override
		protected List<AppItem> doInBackground(Void... params) {
			PackageManager pm = context.getPackageManager();
			List<String> locked = new AppLockManager(context).getLockedApps();
			List<AppItem> list = new ArrayList<AppItem>();
			list.add(header(R.string.applist_header_advanced));
			list.add(row(WIFI, context.getString(R.string.applist_wifi),
					context.getResources().getDrawable(R.drawable.wifi), locked));
			list.add(row(BLUETOOTH, context.getString(R.string.applist_bluetooth),
					context.getResources().getDrawable(R.drawable.bluetooth), locked));
			list.add(header(R.string.applist_header_apps));

			Intent launcher = new Intent(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			List<AppItem> apps = new ArrayList<AppItem>();
			for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
				String packageName = info.activityInfo.packageName;
				// A package can have several launcher activities. seen starts true for this app so
				// it is never listed, then a linear scan over the apps already added keeps each
				// package once, with the first activity's label and icon.
				boolean seen = packageName.equals(context.getPackageName());
				for (AppItem app : apps)
					seen |= app.packageName.equals(packageName);
				if (!seen)
					apps.add(row(packageName, String.valueOf(info.loadLabel(pm)), info.loadIcon(pm), locked));
			}
			// Case-insensitive by label, so "camera" sorts before "Clock" because 'a' comes before
			// 'l'.
			Collections.sort(apps, new Comparator<AppItem>() {
				@Override
				public int compare(AppItem a, AppItem b) {
					return a.label.compareToIgnoreCase(b.label);
				}
			});
			list.addAll(apps);
			return list;
		}

		@Override
		protected void onPostExecute(List<AppItem> result) {
			// The list is built apart from the UI and only swapped in here on the main thread,
			// then notified, so getCount and getView never see a half-built list.
			items = result;
			notifyDataSetChanged();
			if (listener != null)
				listener.hideStatusText();
		}
	}

	AppItem header(int label) {
		AppItem item = new AppItem();
		item.header = true;
		item.label = context.getString(label);
		return item;
	}

	static AppItem row(String packageName, String label, android.graphics.drawable.Drawable icon,
			List<String> locked) {
		AppItem item = new AppItem();
		item.packageName = packageName;
		item.label = label;
		item.icon = icon;
		// Lock state is a snapshot from load time: only packages with state 1 in AppLockManager
		// show as locked, and absent or state-0 packages show as unlocked.
		item.locked = locked.contains(packageName);
		return item;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView recycle header and app rows separately; type 0 is a
		// header and type 1 an app row, matching the two layouts inflated in getView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).header ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled so taps on them are ignored.
		return items.get(position).isLockable();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItem item = items.get(position);
		if (item.header) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.applist_header, parent, false);
			((TextView) convertView.findViewById(R.id.applist_header_text)).setText(item.label);
			return convertView;
		}
		if (convertView == null)
			convertView = inflater.inflate(R.layout.applist_item, parent, false);
		((ImageView) convertView.findViewById(R.id.applist_item_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.applist_item_name)).setText(item.label);
		((ImageView) convertView.findViewById(R.id.applist_item_image))
				.setImageResource(item.locked ? R.drawable.app_lock : R.drawable.app_unlock);
		return convertView;
	}
}
