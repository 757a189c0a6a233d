package test.multiVideo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.R;

import java.util.ArrayList;

import test.multiImage.AlbumAdapter;
import test.multiImage.MediaItem;

/**
 * The device's video albums (MediaStore buckets), each shown with its newest video as the cover.
 * An album opens NewVidePhotoActivity, and the paths chosen there are handed back to the caller
 * as the "paths" extra with RESULT_OK.
 */
public class NewVideoAlbumActivity extends Activity implements AdapterView.OnItemClickListener {
	public static NewVideoAlbumActivity instance;
	static final int REQUEST_VIDEOS = 1;
	GridView gridView;
	ArrayList<MediaItem> albums = new ArrayList<MediaItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_albums);
		((TextView) findViewById(R.id.textView1)).setText(R.string.import_video_albums);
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
				if (result.isEmpty()) {
					TextView empty = (TextView) findViewById(R.id.tvNoImage);
					empty.setText(R.string.import_no_albums);
					empty.setVisibility(View.VISIBLE);
					return;
				}
				gridView.setAdapter(new AlbumAdapter(NewVideoAlbumActivity.this, result, false));
			}
		}.execute();
	}

	/** One item per bucket, holding the path of the bucket's newest video. */
	private ArrayList<MediaItem> loadAlbums() {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		ArrayList<String> names = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA },
				null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		if (cursor == null) {
			return items;
		}
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			if (name != null && !names.contains(name)) {
				names.add(name);
				items.add(new MediaItem(cursor.getString(1), true, name, true));
			}
		}
		cursor.close();
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, NewVidePhotoActivity.class);
		intent.putExtra("albumName", albums.get(position).name);
		startActivityForResult(intent, REQUEST_VIDEOS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_VIDEOS && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
