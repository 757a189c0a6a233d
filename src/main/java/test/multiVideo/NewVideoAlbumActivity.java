/*
 * Reuses the image album screen for video buckets by overriding isVideo.
 */
package test.multiVideo;

import android.os.Bundle;

import test.multiImage.NewImageAlbumActivity;

/**
 * The device's video albums (MediaStore buckets), each shown with its newest video as the cover.
 * An album opens NewVidePhotoActivity, and the paths chosen there are handed back to the caller
 * as the "paths" extra with RESULT_OK.
 */
public class NewVideoAlbumActivity extends NewImageAlbumActivity {
	public static NewVideoAlbumActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which then also stores this object in
		// NewImageAlbumActivity.instance.
		instance = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isVideo() {
		return true;
	}
}
