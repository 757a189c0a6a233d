/*
 * Builds the list URL from the server host and the category, then starts itself from the
 * constructor, so creating an instance is the whole call. The background step reads the response
 * line by line into items. onPostExecute sends a null result to onLoadFailed and any list, even an
 * empty one, to onLoaded.
 */
package com.background.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.cyneto.hide_photo_videos_lock.DialogHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import background.BackgroundItem;

/**
 * Fetches the list of remote backgrounds of one category from the background server as soon as it
 * is created. The server answers one file name a line; each becomes a BackgroundItem (not local)
 * whose path and remoteSource are the file's URL. The callback runs on the main thread.
 */
public class ApkListLoader extends AsyncTask<Void, Void, ArrayList<BackgroundItem>> {

	private String listUrl;

	private BackgroundLoadCallback callback;

	public ApkListLoader(Context context, String category, BackgroundLoadCallback callback) {
		// The trailing slash lets each file name be appended straight on: category "nature" and
		// name "a.jpg" give .../backgrounds/nature/a.jpg.
		this.listUrl = "http://" + DialogHelper.serverHost(context) + "/backgrounds/" + category + "/";
		this.callback = callback;
		// AsyncTask.execute must be called on the main thread, so this constructor must be too.
		execute();
	}

	@Override
	protected ArrayList<BackgroundItem> doInBackground(Void... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(listUrl).openConnection();
			// Integer division by 100 keeps only the status class, so any 2xx passes, while 304 or
			// 404 give null.
			if (conn.getResponseCode() / 100 != 2) return null;
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			ArrayList<BackgroundItem> items = new ArrayList<BackgroundItem>();
			String name;
			while ((name = in.readLine()) != null) {
				name = name.trim();
				// Blank lines, including lines of only spaces, are skipped.
				if (name.length() > 0) {
					String url = listUrl + name;
					items.add(new BackgroundItem(url, url, false));
				}
			}
			in.close();
			return items;
		} catch (Exception e) {
			// Any network or read error is reported as a failure, the same as a non-2xx status.
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<BackgroundItem> items) {
		if (items == null) {
			callback.onLoadFailed();
		} else {
			callback.onLoaded(items);
		}
	}
}
