/*
 * Lists one grid cell per MediaStore bucket, loading the buckets off the main thread and showing a
 * no-albums message when there are none. A tap opens the per-album picker for that bucket's name
 * with startActivityForResult. When the picker returns RESULT_OK, its intent is passed straight
 * back to this screen's caller and this screen finishes. Subclasses switch every step between
 * images and videos by overriding isVideo alone.
 */
package test.multiImage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.R;

import java.util.ArrayList;

/**
 * The device's image albums (MediaStore buckets). An album opens NewImagePhotoActivity, and the
 * paths chosen there are handed back to the caller as the "paths" extra with RESULT_OK.
 * NewVideoAlbumActivity lists the video buckets the same way.
 */
public class NewImageAlbumActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Static reference to the latest created instance. A NewVideoAlbumActivity also lands here,
	 * since its onCreate calls this one.
	 */
	public static NewImageAlbumActivity instance;
	public static boolean isTablet, isLandscape;
	static final int REQUEST_PHOTOS = 1;
	GridView gridView;
	ArrayList<MediaItem> albums = new ArrayList<MediaItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_albums);
		Configuration config = getResources().getConfiguration();
		// A screen-size category of LARGE or above counts as a tablet. Both flags are static and
		// recomputed in each onCreate.
		isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		((TextView) findViewById(R.id.textView1)).setText(isVideo() ? R.string.import_video_albums : R.string.import_image_albums);
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(this);

		new AsyncTask<Void, Void, ArrayList<MediaItem>>() {
			@Override
			protected ArrayList<MediaItem> doInBackground(Void... params) {
				return loadAlbums();
			}

			@Override
			protected void onPostExecute(ArrayList<MediaItem> result) {
				albums = result;
				// An empty result leaves the grid without an adapter, so no cell can be tapped and
				// albums stays empty.
				if (result.isEmpty()) {
					TextView empty = (TextView) findViewById(R.id.tvNoImage);
					empty.setText(R.string.import_no_albums);
					empty.setVisibility(View.VISIBLE);
					return;
				}
				gridView.setAdapter(new AlbumAdapter(NewImageAlbumActivity.this, result, false));
			}
		}.execute();
	}

	/** True in NewVideoAlbumActivity: video buckets, each item holding its newest video. */
	protected boolean isVideo() {
		return false;
	}

	/** One item per bucket, in the order of each bucket's newest image (or video). */
	private ArrayList<MediaItem> loadAlbums() {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		ArrayList<String> names = new ArrayList<String>();
		Uri uri = isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Rows come newest first by DATE_TAKEN, so the first row seen for a bucket supplies its
		// cover path.
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA },
				null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		// A null cursor yields an empty list, which onPostExecute shows as the no-albums message.
		if (cursor == null) {
			return items;
		}
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			// Buckets are told apart by display name alone. Rows (Camera, a.jpg), (Screens,
			// b.png), (Camera, c.jpg) give two items: Camera with a.jpg and Screens with b.png.
			// Rows without a name are skipped.
			if (name != null && !names.contains(name)) {
				names.add(name);
				items.add(new MediaItem(cursor.getString(1), isVideo(), name, isVideo()));
			}
		}
		cursor.close();
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, isVideo() ? test.multiVideo.NewVidePhotoActivity.class : NewImagePhotoActivity.class);
		intent.putExtra("albumName", albums.get(position).name);
		startActivityForResult(intent, REQUEST_PHOTOS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves this list open. Only RESULT_OK ends it, forwarding the
		// picker's intent unchanged.
		if (requestCode == REQUEST_PHOTOS && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
