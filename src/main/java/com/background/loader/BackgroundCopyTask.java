/*
 * Call copy with the remote URL once per instance. The saved name is the last path segment of the
 * URL. onPostExecute passes the Boolean outcome to onCopied or onCopyFailed on the main thread.
 */
package com.background.loader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one remote background into files/BackGround under its own file name. A partial file
 * is removed when the download fails.
 */
public class BackgroundCopyTask extends AsyncTask<String, Void, Boolean> {

	public interface BackgroundCopyCallback {
		void onCopied();

		void onCopyFailed();
	}

	private Context context;

	private BackgroundCopyCallback callback;

	public BackgroundCopyTask(Context context, BackgroundCopyCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void copy(String url) {
		// AsyncTask allows only one execute per instance, so a second copy call on the same task
		// throws IllegalStateException.
		execute(url);
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		File dir = new File(context.getFilesDir(), "BackGround");
		dir.mkdirs();
		// File.getName keeps what follows the last slash, so .../nature/a.jpg is saved as
		// BackGround/a.jpg, replacing any file of that name.
		File target = new File(dir, new File(urls[0]).getName());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// A non-2xx answer returns before the file is opened, so no file is created.
			if (conn.getResponseCode() / 100 != 2) return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			target.delete();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean copied) {
		if (copied) {
			callback.onCopied();
		} else {
			callback.onCopyFailed();
		}
	}
}
