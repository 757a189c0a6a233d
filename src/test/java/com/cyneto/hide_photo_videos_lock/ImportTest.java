/*
 * Drives the import flow end to end under Robolectric, with a fake media provider on an in-memory
 * SQLite database standing in for the media store. Each test writes files under the app's external
 * files folder, registers them as rows, then walks from ImportActivity through the album list and
 * the item chooser. At each step the test follows the started-for-result intent and hands the
 * child's result back by hand. setUp makes AsyncTask work run inline, and the main looper is idled
 * after each click so posted work has finished before any assertion. Hidden files are expected in
 * the vault folder that setUp makes and sets as AdConfig.currentFolder.
 */
package com.cyneto.hide_photo_videos_lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;


import com.gallery.config.AdConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import test.multiImage.MediaItem;
import test.multiImage.NewImageAlbumActivity;
import test.multiImage.NewImagePhotoActivity;
import test.multiVideo.NewVidePhotoActivity;
import test.multiVideo.NewVideoAlbumActivity;

/** Hiding chosen images and videos from the device's albums into the vault. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	/** The media store for the test: one table per kind; images in the store's order (_id, _data, ...), videos with _data last. */
	public static class FakeMediaProvider extends ContentProvider {
		/**
		 * Every cursor the provider hands out is kept so a test can check afterward that the
		 * screens closed them; it is static because Robolectric creates the provider instance, and
		 * setUp clears it so cursors from one test don't show up in the next.
		 */
		static List<Cursor> cursors = new ArrayList<Cursor>();
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider setup starts with empty
			// tables.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, datetaken INTEGER)");
			db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, bucket_display_name TEXT, datetaken INTEGER, _data TEXT)");
			return true;
		}

		String table(Uri uri) {
			// Any uri with a "video" path segment goes to the video table and every other uri goes
			// to images; the video store uri's path holds that segment and the images uri's does
			// not.
			return uri.getPathSegments().contains("video") ? "video" : "images";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// groupBy and having are always null, so the screens' own where clause, arguments and
			// sort order decide which rows come back and in what order.
			Cursor c = db.query(table(uri), projection, selection, args, null, null, sortOrder);
			cursors.add(c);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// SQLite's new row id is appended to the uri the caller passed, the shape a media
			// store insert returns.
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(table(uri), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(table(uri), values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	Context context = RuntimeEnvironment.getApplication();
	File vault;

	@Before
	public void setUp() {
		// Runnable::run makes each AsyncTask do its background work on the calling thread at once,
		// so a click's task is done before the next assertion; one test swaps this for a no-op to
		// hold loading back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		FakeMediaProvider.cursors.clear();
		// Registers the fake under the "media" authority that the MediaStore uris use, so resolver
		// calls from both addMedia and the screens reach it.
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		vault = new File(context.getFilesDir(), "locker1762/Pictures");
		vault.mkdirs();
		// The import reads its target folder from this static, so it must be set before any screen
		// starts.
		AdConfig.currentFolder = vault.getPath();
	}

	/** Writes a file into the album's folder and puts its row into the media store. */
	File addMedia(Uri store, String album, String name, long date) throws Exception {
		// Each album is a subfolder named after it; its parent dirs are made here because the
		// folder doesn't exist yet.
		File f = new File(context.getExternalFilesDir(null), album + "/" + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// The content names the file, so after a move a test can tell which source a vault file
		// came from.
		out.write(("content of " + name).getBytes());
		out.close();
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("bucket_display_name", album);
		v.put("datetaken", date);
		// The row's _data is the path of the file just written, which is where the import finds
		// the source.
		context.getContentResolver().insert(store, v);
		return f;
	}

	static void idle() {
		// Runs every task queued on the paused main looper, including those posted by clicks and
		// result callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Starts the activity that `from` started for a result. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Taking the recorded start consumes it, so each started screen can be followed only once;
		// the assertion fails fast if a different screen was started.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the new screen has loaded its data before the
		// test looks at it.
		T next = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return next;
	}

	/** Hands `child`'s result back to `parent`, which started it. */
	static void returnResult(Activity parent, Activity child) {
		// A child sets its final result code and intent before finishing, so the check catches a
		// screen that never finished and would hand back only defaults.
		assertTrue(child.isFinishing());
		// The child's own intent is passed as the request so the shadow can match it to the
		// request code the parent used when starting it.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Opens the album named `name` in the album list. */
	static void openAlbum(Activity albums, String name) {
		GridView grid = (GridView) albums.findViewById(R.id.gridview);
		// Clicks every entry whose name matches; with no match nothing is clicked, and the next
		// follow finds no started screen.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((MediaItem) grid.getAdapter().getItem(i)).name.equals(name)) {
				grid.performItemClick(null, i, i);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void hidesTwoChosenImagesFromAnAlbumIntoTheVault() throws Exception {
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Dates 30, 20, 10 and 40: Screenshots holds the newest image, so it sorts first, and
		// within Camera the order is a, b, c.
		File a = addMedia(images, "Camera", "a.jpg", 30);
		File b = addMedia(images, "Camera", "b.jpg", 20);
		File c = addMedia(images, "Camera", "c.jpg", 10);
		addMedia(images, "Screenshots", "s.png", 40);
		// A file named b.jpg already in the vault sets up the name clash checked at the end.
		File hidden = new File(vault, "b.jpg");
		java.nio.file.Files.write(hidden.toPath(), "hidden before".getBytes());

		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
		click(importer, R.id.btnImages);
		NewImageAlbumActivity albums = follow(importer, NewImageAlbumActivity.class);

		// One entry per bucket, newest bucket first; the album adapter counts each bucket's images.
		GridView albumGrid = (GridView) albums.findViewById(R.id.gridview);
		assertEquals(2, albumGrid.getAdapter().getCount());
		assertEquals("Screenshots", ((MediaItem) albumGrid.getAdapter().getItem(0)).name);
		View cameraCell = albumGrid.getAdapter().getView(1, null, albumGrid);
		assertEquals("3 Image(s)", ((TextView) cameraCell.findViewById(R.id.textView2)).getText().toString());
		// Every cursor opened while the album list was built must be closed by now.
		for (Cursor cursor : FakeMediaProvider.cursors) {
			assertTrue(cursor.isClosed());
		}

		openAlbum(albums, "Camera");
		NewImagePhotoActivity photos = follow(albums, NewImagePhotoActivity.class);
		assertEquals("Camera", photos.getIntent().getStringExtra("albumName"));
		assertEquals("3 Picture(s)", text(photos, R.id.tv_count));

		GridView photoGrid = (GridView) photos.findViewById(R.id.gridview);
		// Ticks the first two cells, which by date order are a and b.
		for (int i = 0; i < 2; i++) {
			photoGrid.getAdapter().getView(i, null, photoGrid).findViewById(R.id.toggleButton1).performClick();
		}
		assertEquals("2 items(s) selected", text(photos, R.id.tv_selected_count));
		click(photos, R.id.rlGetSelected);
		assertEquals(Arrays.asList(a.getPath(), b.getPath()),
				shadowOf(photos).getResultIntent().getStringArrayListExtra("paths"));

		returnResult(albums, photos);
		returnResult(importer, albums);

		assertTrue(importer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
		// The counter reads two of two even though b's move was skipped because of the clash.
		assertEquals("2/2", text(importer, R.id.tvCount));
		// a was moved: gone from its album, its bytes now in the vault, and its old path passed to
		// the media scanner.
		assertFalse(a.exists());
		assertEquals("content of a.jpg", new String(java.nio.file.Files.readAllBytes(new File(vault, "a.jpg").toPath())));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(a.getAbsolutePath()));
		// A file of the same name already in the vault stays, and the chosen one stays where it was.
		assertEquals("hidden before", new String(java.nio.file.Files.readAllBytes(hidden.toPath())));
		// b stays where it was because of the clash, and c was never chosen.
		assertTrue(b.exists());
		assertTrue(c.exists());
		assertFalse(new File(vault, "c.jpg").exists());
	}

	@Test
	public void hidesAWholeVideoAlbum() throws Exception {
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// Dates 2 and 1 put one.mp4 before two.mp4 in the album.
		File v1 = addMedia(videos, "Movies", "one.mp4", 2);
		File v2 = addMedia(videos, "Movies", "two.mp4", 1);

		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
		click(importer, R.id.btnVideos);
		NewVideoAlbumActivity albums = follow(importer, NewVideoAlbumActivity.class);
		openAlbum(albums, "Movies");
		NewVidePhotoActivity chooser = follow(albums, NewVidePhotoActivity.class);
		assertEquals("2 Video(s)", text(chooser, R.id.tv_count));
		// Select all ticks every video, so both are hidden without ticking cells one by one.
		click(chooser, R.id.rlSelectAll);
		assertEquals("2 items(s) selected", text(chooser, R.id.tv_selected_count));
		click(chooser, R.id.rlGetSelected);
		returnResult(albums, chooser);
		returnResult(importer, albums);

		assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
		assertFalse(v1.exists() || v2.exists());
		assertTrue(new File(vault, "one.mp4").exists() && new File(vault, "two.mp4").exists());
	}

	@Test
	public void emptyAlbumsAndNothingChosenHideNothing() throws Exception {
		// No image in the store: the album list says so.
		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
		click(importer, R.id.btnImages);
		NewImageAlbumActivity albums = follow(importer, NewImageAlbumActivity.class);
		// With no image rows at all, the album list shows its empty text.
		assertEquals(View.VISIBLE, albums.findViewById(R.id.tvNoImage).getVisibility());

		// An album with no images left shows only the empty text, with no hide button.
		Intent open = new Intent(context, NewImagePhotoActivity.class).putExtra("albumName", "Gone");
		// The album name matches no row, so the screen loads an empty list.
		NewImagePhotoActivity empty = Robolectric.buildActivity(NewImagePhotoActivity.class, open).setup().get();
		idle();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tvNoImage).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.rlGetSelected).getVisibility());
		// An empty video album: the selection buttons do nothing.
		NewVidePhotoActivity noVideos = Robolectric.buildActivity(NewVidePhotoActivity.class, open).setup().get();
		idle();
		click(noVideos, R.id.rlSelectAll);
		click(noVideos, R.id.rlGetSelected);
		assertFalse(noVideos.isFinishing());

		File a = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Camera", "a.jpg", 1);
		// Before the album has loaded, the selection buttons do nothing.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		NewImagePhotoActivity loading = Robolectric.buildActivity(NewImagePhotoActivity.class,
				new Intent(open).putExtra("albumName", "Camera")).setup().get();
		click(loading, R.id.rlSelectAll);
		click(loading, R.id.rlGetSelected);
		assertFalse(loading.isFinishing());
		// Puts the inline executor back for the rest of the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Hide with no image ticked is refused and the screen stays.
		NewImagePhotoActivity photos = Robolectric.buildActivity(NewImagePhotoActivity.class,
				new Intent(open).putExtra("albumName", "Camera")).setup().get();
		idle();
		click(photos, R.id.rlGetSelected);
		assertFalse(photos.isFinishing());
		assertEquals("must select atleast One Image", ShadowToast.getTextOfLatestToast());

		// Backing out of the albums: the import ends canceled and the file stays where it was.
		albums.finish();
		returnResult(importer, albums);
		assertTrue(importer.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
		assertTrue(a.exists());
		// The vault is still empty: none of the steps above hid anything.
		assertEquals(0, vault.list().length);
	}
}
