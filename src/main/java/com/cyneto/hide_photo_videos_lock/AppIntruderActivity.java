/*
 * Loads the log once in onCreate into entries, which the adapter, the click handlers and
 * deleteEntry all share. A deletion removes the database row and the file, then the in-memory
 * item, and then refreshes the list and the empty message. The static instance field points at the
 * live screen, and onDestroy clears it only if it still points at this one.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import calculator.applock.AppUtils;

/**
 * The intruder photos taken by the lock screen (IntruderLog), newest first, with the time and the
 * app. A tap shows the photo large, the bin deletes the entry, and the settings icon opens
 * IntruderSettingActivity. Opening this screen clears "isNew", so MainMenu and MainActivity stop
 * opening it by themselves.
 */
public class AppIntruderActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy; null while no screen is open.
	 */
	public static AppIntruderActivity instance;

	IntruderLog intruderLog;

	ArrayList<IntruderLog.Entry> entries;

	IntruderAdapter adapter;

	TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_intruder);
		instance = this;
		AppUtils.applyNightMode(findViewById(R.id.viewNightMode));
		// Written with commit before the list is read, so the flag is already off even when no
		// entries exist.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isNew", false).commit();
		intruderLog = new IntruderLog(getApplicationContext());
		// Loaded once, so photos taken while this screen is open don't appear until it is created
		// again.
		entries = intruderLog.getEntries();
		emptyText = (TextView) findViewById(R.id.tvEmpty);
		ListView listView = (ListView) findViewById(R.id.lvIntruders);
		adapter = new IntruderAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPhoto(entries.get(position));
			}
		});
		// Runs after the list is set up, so the message matches the entries as first loaded.
		updateEmptyText();
		findViewById(R.id.rlSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), IntruderSettingActivity.class));
			}
		});
		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	void updateEmptyText() {
		emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	void showPhoto(IntruderLog.Entry entry) {
		Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		ImageView imageView = new ImageView(this);
		imageView.setAdjustViewBounds(true);
		dialog.setContentView(imageView);
		// A wrap-content dialog leaves the empty view 0 x 0, and Glide waits for a size.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Glide loads the file asynchronously into the full-window view, which then shows it at
		// the screen's width.
		Glide.with(this).load(new File(entry.path)).into(imageView);
		dialog.show();
	}

	void deleteEntry(IntruderLog.Entry entry) {
		intruderLog.deleteEntry(entry.path);
		// List removal uses equals, which Entry does not override, so it matches only this same
		// instance taken from the list.
		entries.remove(entry);
		adapter.notifyDataSetChanged();
		updateEmptyText();
	}

	@Override
	protected void onDestroy() {
		// A newer screen may already have replaced this one, so only this screen's own reference
		// is cleared.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	class IntruderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.intruder_row, parent, false);
			}
			// Final so the delete handler captures this row's entry; every bind installs a new
			// handler, so a recycled row never deletes the entry it showed before.
			final IntruderLog.Entry entry = entries.get(position);
			// The time is stored as "yyyy-MM-dd HH_mm_ss" (it is also the file name).
			((TextView) convertView.findViewById(R.id.tvTime)).setText(entry.time.replace('_', ':'));
			((TextView) convertView.findViewById(R.id.tvApp)).setText(entry.appName);
			// centerCrop fills the thumbnail area and cuts the photo's edges rather than leaving
			// bars.
			Glide.with(AppIntruderActivity.this).load(new File(entry.path)).centerCrop()
					.into((ImageView) convertView.findViewById(R.id.ivPhoto));
			convertView.findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteEntry(entry);
				}
			});
			return convertView;
		}
	}
}
