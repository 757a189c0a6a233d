/*
 * Lets the user choose the lock-screen background. The choices are images bundled under the "bg"
 * assets folder, images already copied into the app's files/BackGround folder, and remote entries
 * that reach loadCallback. Unless the screen was opened with fromLock, the user can also pick a
 * gallery image, which goes through CropBgActivity. Tapping a local entry decodes it at screen
 * size and setLockBackground writes it to lock_bg.jpg. Tapping a remote entry first copies it
 * through BackgroundCopyTask; copyCallback then turns that entry into a local one and asks for a
 * second tap. The backgrounds list is shared by the grid adapter, the click handler and both
 * callbacks, and localPaths keeps remote entries from duplicating copied files.
 */
package calculator.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import background.BackgroundItem;

import com.background.loader.ApkListLoader;
import com.background.loader.BackgroundCopyTask;
import com.background.loader.BackgroundLoadCallback;
import com.cyneto.hide_photo_videos_lock.CropBgActivity;
import com.cyneto.hide_photo_videos_lock.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BackGroundsActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Asset folder that is listed for the bundled backgrounds; it is also passed to the grid
	 * adapter.
	 */
	String assetsDir;

	/**
	 * Read from the "fromLock" extra. When true, the gallery button is hidden and a successful
	 * save returns RESULT_OK instead of showing the extra change toast.
	 */
	boolean fromLock;

	SharedPreferences prefs;

	SharedPreferences.Editor editor;

	/**
	 * Filled in this order: assets, then stored files, then remote items appended by loadCallback.
	 * Grid positions index this list directly, so onItemClick and copyCallback depend on entries
	 * never being reordered or removed.
	 */
	ArrayList<BackgroundItem> backgrounds = new ArrayList<>();

	BackgroundGridAdapter adapter;

	public void onStart() {
		super.onStart();

	}

	protected void onResume() {
		this.overridePendingTransition(R.anim.activitychange,
				android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_back_grounds);
		findViewById(R.id.head).setBackgroundColor(
				getResources().getColor(R.color.toolbar_color_unselected));

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();

		fromLock = getIntent().getBooleanExtra("fromLock", false);

		AppUtils.applyNightMode(findViewById(R.id.viewNightMode));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Stored in shared static fields; onItemClick later reads them to size the decoded bitmap.
		AppUtils.screenWidth = metrics.widthPixels;
		AppUtils.screenHeight = metrics.heightPixels;

		assetsDir = "bg";

		GridView gridView = (GridView) findViewById(R.id.gridView1);

		try {
			// If listing fails, the exception is only logged and the grid simply has no bundled
			// entries.
			for (String name : getAssets().list(assetsDir)) {
				backgrounds.add(new BackgroundItem("file:///android_asset/"
						+ assetsDir + "/" + name, null, true));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		backgroundDir = getFilesDir().getAbsolutePath() + "/BackGround";

		File f = new File(backgroundDir);
		// The folder is created up front so that listing it below has a directory to read on first
		// run.
		if (!f.exists()) {
			f.mkdirs();
		}

		for (File file : f.listFiles()) {
			// Each stored path is recorded here too, so that loadCallback can drop a remote item
			// whose file name has already been copied.
			localPaths.add(file.getAbsolutePath());
			backgrounds.add(new BackgroundItem(file.getAbsolutePath(), null,
					true));
		}

		adapter = new BackgroundGridAdapter(this, backgrounds, assetsDir);

		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(this);

		// The loader instance is not kept; its results only reach this screen through
		// loadCallback.
		new ApkListLoader(this, "applock",
				loadCallback);

		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if (fromLock) {
			findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rlBtnGallery).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent pickPhoto = new Intent(Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// Request code 1001 is the one onActivityResult matches for the
							// gallery pick.
							startActivityForResult(pickPhoto, 1001);
						}
					});
		}
		loadAd();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BackgroundItem item = backgrounds.get(position);
		// A remote entry is copied first and not applied. selectedPosition tells onCopied which
		// entry to rewrite (each copy sets its own tapped position), and a second tap applies it.
		if (!item.local) {
			// The position is captured per tap, so each copy reports the entry that was actually
			// tapped, even if another tap happens before it finishes.
			final int copiedPosition = position;
			new BackgroundCopyTask(this, new BackgroundCopyTask.BackgroundCopyCallback() {
				@Override
				public void onCopyFailed() {
					copyCallback.onCopyFailed();
				}

				@Override
				public void onCopied() {
					selectedPosition = copiedPosition;
					copyCallback.onCopied();
				}
			}).copy(item.path);
		} else {
			if (item.path.contains("android_asset")) {
				Bitmap bm = AppUtils.loadAssetBitmap(
						getApplicationContext(),
						backgrounds.get(position).path.replace(
								"file:///android_asset/", ""),
						AppUtils.screenWidth, AppUtils.screenHeight - 100);
				setLockBackground(bm);
			} else {
				setLockBackground(AppUtils.decodeFileBitmap(item.path,
						AppUtils.screenWidth, AppUtils.screenHeight - 100));
			}

		}
	}

	@Override
	protected void onPause() {

		this.overridePendingTransition(android.R.anim.fade_in,
				R.anim.slideout);

		super.onPause();
	}

	/**
	 * Encodes at JPEG quality 100 off the main thread, overwriting lock_bg.jpg. A write error
	 * shows an error toast and closes this screen without RESULT_OK.
	 */
	public void setLockBackground(final Bitmap bitmap) {
		new AsyncTask<Void, Void, Boolean>() {

			protected void onPreExecute() {

			};

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					FileOutputStream out = new FileOutputStream(new File(getFilesDir()
							+ "/lock_bg.jpg"));
					// The compress result is returned as is, so a failed encode takes the same
					// toast-and-finish path as an IOException.
					boolean written = bitmap.compress(
							Bitmap.CompressFormat.JPEG,
							100,
							out);
					out.close();
					return written;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean saved) {

				if (!saved) {
					Toast.makeText(BackGroundsActivity.this,
							getString(R.string.error_setting_background),
							Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				Toast.makeText(BackGroundsActivity.this,
						getString(R.string.lock_background_has_been_set),
						Toast.LENGTH_LONG).show();

				if (fromLock) {
					setResult(RESULT_OK, new Intent());
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.applock_background_changed),
							Toast.LENGTH_LONG).show();
				}

				finish();

			}
		}.execute();
	}

	private static final int CROP_REQUEST_CODE = 5565;

	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		// A gallery pick is resolved to a file path and handed to the crop screen under code 5565.
		// Any exception along the way shows an error and closes this screen.
		if (resultCode == RESULT_OK && requestCode == 1001 && returnIntent != null) {
			try {

				String path = getPathFromUri(returnIntent.getData());
				Intent i = new Intent(getApplicationContext(),
						CropBgActivity.class);

				i.putExtra("path", path);
				startActivityForResult(i, CROP_REQUEST_CODE);

			} catch (Exception e) {
				Toast.makeText(this,
						getString(R.string.error_setting_gallery_background),
						Toast.LENGTH_LONG).show();
				finish();
			}

		} else if ((requestCode == CROP_REQUEST_CODE)
				&& (resultCode == RESULT_OK)) {
			Toast.makeText(this,
					getString(R.string.lock_background_has_been_set),
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Returns null for a null Uri. Otherwise it reads the MediaStore DATA column of the first row,
	 * and falls back to the Uri's own path when the query returns no cursor.
	 */
	public String getPathFromUri(Uri uri) {
		if (uri == null) {
			return null;
		}

		String[] columns = { MediaStore.Images.Media.DATA };

		Cursor cursor = this.managedQuery(uri, columns, null, null, null);

		if (cursor != null) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			cursor.moveToFirst();

			return cursor.getString(columnIndex);
		}

		return uri.getPath();
	}

	/**
	 * Shared completion handler for copies. A failed copy is ignored silently. On success, the
	 * entry at selectedPosition is repointed to backgroundDir plus the remote file name; for
	 * example, ".../x/sky.jpg" becomes "<filesDir>/BackGround/sky.jpg".
	 */
	private BackgroundCopyTask.BackgroundCopyCallback copyCallback = new BackgroundCopyTask.BackgroundCopyCallback() {

		@Override
		public void onCopyFailed() {

		}

		@Override
		public void onCopied() {

			BackgroundItem item = backgrounds.get(selectedPosition);
			// Marking the entry local sends the next tap to the file-decoding branch instead of
			// another copy.
			item.local = true;
			item.path = backgroundDir
					+ "/"
					+ new File(item.path).getName();
			item.remoteSource = null;

			adapter.notifyDataSetChanged();

			Toast.makeText(
					getApplicationContext(),
					getString(R.string.select_again_to_apply_background),
					Toast.LENGTH_LONG).show();

		}
	};

	String backgroundDir;
	/**
	 * Written by the per-tap wrapper in onItemClick just before it forwards onCopied.
	 */
	private int selectedPosition;

	/**
	 * The banner is loaded with a default request and only becomes visible once an ad has actually
	 * loaded.
	 */
	private void loadAd() {

		AdRequest adRequest = new AdRequest.Builder().build();

		final AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {

				adView.setVisibility(View.VISIBLE);

			}
		});
	}

	ArrayList<String> localPaths = new ArrayList<String>();

	/**
	 * The unchecked cast assumes the loader delivers BackgroundItem elements.
	 */
	@SuppressWarnings("unchecked")
	private BackgroundLoadCallback loadCallback = new BackgroundLoadCallback() {

		@Override
		public void onLoadFailed() {
		}

		@Override
		public void onLoaded(ArrayList<?> remoteItems) {


			Log.d("main", "size:" + backgrounds.size() + " aplist size: " + remoteItems.size());
			// Skip backgrounds that were already copied to local storage
			for (BackgroundItem item : (ArrayList<BackgroundItem>) remoteItems) {
				// Matching is by file name only. A remote ".../sky.jpg" is skipped when
				// "<backgroundDir>/sky.jpg" was found in the folder at startup.
				if (!localPaths.contains(backgroundDir + "/"
						+ new File(item.path).getName()))
					backgrounds.add(item);
			}
			Log.d("main", "size1:" + backgrounds.size());
			adapter.notifyDataSetChanged();
		}
	};

	private void onAdsReady() {
	}

	class AdLoadedListener extends AdListener {

		@Override
		public void onAdLoaded() {
			onAdsReady();
		}
	}

}
