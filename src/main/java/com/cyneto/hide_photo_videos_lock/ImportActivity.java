/*
 * Each album screen is started for a result, and its request code marks the media type.
 * onActivityResult either finishes as canceled or starts ImportTask with that type. ImportTask
 * swaps the chooser for a progress view and moves the files one by one off the main thread,
 * reporting the count and percent. It finishes with RESULT_OK once the loop ends.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import calculator.applock.AppUtils;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.gallery.config.AdConfig;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import test.multiImage.NewImageAlbumActivity;
import test.multiVideo.NewVideoAlbumActivity;

/**
 * Hides files: the user chooses Images or Videos, picks files in the album screens, and the
 * returned "paths" are moved into the current vault folder. RESULT_OK once they are moved,
 * RESULT_CANCELED when nothing was chosen.
 */
public class ImportActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and never cleared in this class.
	 */
	public static ImportActivity instance;
	static final int REQUEST_IMAGES = 1;
	static final int REQUEST_VIDEOS = 2;
	NumberProgressBar progressBar;
	TextView countText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_import);
		findViewById(R.id.btnImages).setOnClickListener(this);
		findViewById(R.id.btnVideos).setOnClickListener(this);
		progressBar = (NumberProgressBar) findViewById(R.id.progressBar1);
		countText = (TextView) findViewById(R.id.tvCount);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnImages:
			startActivityForResult(new Intent(this, NewImageAlbumActivity.class), REQUEST_IMAGES);
			break;
		case R.id.btnVideos:
			startActivityForResult(new Intent(this, NewVideoAlbumActivity.class), REQUEST_VIDEOS);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent, as when the user backs out, gives null paths, which count as cancelling.
		ArrayList<String> paths = (data == null) ? null : data.getStringArrayListExtra("paths");
		if (resultCode != RESULT_OK || paths == null || paths.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Any request code other than REQUEST_VIDEOS is treated as images.
		new ImportTask(paths, requestCode == REQUEST_VIDEOS ? "video/*" : "image/*").execute();
	}

	/** Moves each file into AdConfig.currentFolder, showing the count and percent done. */
	class ImportTask extends AsyncTask<Void, Integer, Void> {
		ArrayList<String> paths;
		String mimeType;

		ImportTask(ArrayList<String> paths, String mimeType) {
			this.paths = paths;
			this.mimeType = mimeType;
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.llChoose).setVisibility(View.GONE);
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			// Called directly so 0/n shows before the first file; onPreExecute runs on the main
			// thread, so the views can be touched here.
			onProgressUpdate(0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < paths.size(); i++) {
				File origF = new File(paths.get(i));
				// Only the file name is kept, so two sources with the same name aim at the same
				// vault path.
				File newF = new File(AdConfig.currentFolder, origF.getName());
				// A rename on the same volume, else a copy and delete; a file of the same name
				// already in the vault is left alone and the original stays where it was.
				try {
					FileUtils.moveFile(origF, newF);
				} catch (IOException e) {
					// A failed move is only logged, and the loop goes on to the next file.
					e.printStackTrace();
				}
				// The original path is gone now, so a scan of it removes it from the media store.
				AppUtils.scanMediaFile(getApplicationContext(), origF, mimeType);
				publishProgress(i + 1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			countText.setText(values[0] + "/" + paths.size());
			// The percent is integer-rounded down: 1 of 3 gives 33, and 3 of 3 gives 100.
			progressBar.setProgress(values[0] * 100 / paths.size());
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reported even when some moves failed in the loop.
			setResult(RESULT_OK);
			finish();
		}
	}
}
