/*
 * Shows the videos of one device album, named by the "albumName" intent extra, in a grid so the
 * user can pick some and return their file paths to the calling screen. onCreate starts a
 * background MediaStore query, and when it finishes the album name, count, a round thumbnail of
 * the first video and a VideoGridAdapter are set; the adapter reports selection changes back
 * through onSelectionCountChanged. If the "faceDown" preference is on, an accelerometer listener
 * runs a stored action when the phone lies face down; it is registered in onCreate and onResume
 * and removed in onStop. onStop also schedules a check that closes the app's screens a second
 * later.
 */
package test.multiVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cyneto.hide_photo_videos_lock.CalculatorActivity;
import com.cyneto.hide_photo_videos_lock.ImportActivity;
import com.cyneto.hide_photo_videos_lock.MainActivity;
import com.cyneto.hide_photo_videos_lock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import test.multiImage.MediaItem;

public class NewVidePhotoActivity extends Activity implements View.OnClickListener,
        VideoGridAdapter.SelectionListener {
    private GridView gridView = null;
    /**
     * Stays null until the background query returns at least one video, and onClick relies on
     * that.
     */
    VideoGridAdapter adapter;
    TextView albumNameText;
    TextView countText, selectedCountText;
    ImageView albumThumb;
    String url;
    SensorManager sensorManager;

    /**
     * Read from the "selectedPos" preference: 0 goes to the home screen, 1 launches the app stored
     * under "Package_Name", 2 opens the link stored under "URL_Name"; any other value does
     * nothing.
     */
    public int faceDownAction;
    SharedPreferences prefs;
    Sensor faceDownSensor;
    /**
     * faceDownTriggered is set on the first face-down reading and nothing here clears it, so the
     * action fires once per activity instance.
     */
    boolean paused, faceDownTriggered;
    private SensorEventListener sensorListener = new FaceDownSensorListener();

    PowerManager powerManager;
    TelephonyManager telephonyManager;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // sensorManager is only created when the face-down preference is on; otherwise the
            // null check skips this.
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
        }

        // The check runs one second later on a timer thread, after this screen has stopped, and
        // uses the telephony handle for its call test.
        if (this.telephonyManager != null) {
            new Timer().schedule(new ExitCheckTask(), 1000);
        }
    }

    @Override
    protected void onPause() {
        // Plays the exit animation as this screen leaves the foreground.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        try {
            // Re-registers the listener that onStop removed; with the preference off sensorManager
            // is null and nothing is registered.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, faceDownSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onResume();
    }

    /** Closes the app screens when a call is active, another app is in front, or the screen went off. */
    class ExitCheckTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (AppUtils.isInCall(NewVidePhotoActivity.this.telephonyManager)
                        || !AppUtils.getForegroundPackage(getApplicationContext()).equals(
                        NewVidePhotoActivity.this.getPackageName())) {
                    MainActivity.currentActivity.finish();
                    NewVideoAlbumActivity.instance.finish();
                    ImportActivity.instance.finish();
                    NewVidePhotoActivity.this.finish();
                }
                // This test runs even when the branch above has already finished the screens; with
                // the screen off the calculator screen is started before the others are closed.
                if (AppUtils.isScreenOn(NewVidePhotoActivity.this.powerManager)) {
                } else {
                    startActivity(new Intent(getApplicationContext(),
                            CalculatorActivity.class));
                    MainActivity.currentActivity.finish();
                    NewVideoAlbumActivity.instance.finish();
                    ImportActivity.instance.finish();
                    NewVidePhotoActivity.this.finish();
                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the grid is open; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_new_video_images);
        AppUtils.applyNightMode(findViewById(R.id.viewNightMode));
        this.prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        findViewById(R.id.head).setBackgroundColor(
                getResources().getColor(R.color.toolbar_color_unselected));
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        gridView = (GridView) findViewById(R.id.gridview);

        albumThumb = (ImageView) findViewById(R.id.iv_albumThumb);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The thumbnail side is a quarter of the screen width, e.g. a 1080 px wide screen gives
        // 1080 * 120 / 480 = 270 px square.
        int circleWidth = width * 120 / 480;
        albumThumb.setLayoutParams(new RelativeLayout.LayoutParams(circleWidth,
                circleWidth));

        albumNameText = (TextView) findViewById(R.id.tv_albumName);
        ((TextView) findViewById(R.id.textView1)).setText("Video Gallery");
        countText = (TextView) findViewById(R.id.tv_count);
        selectedCountText = (TextView) findViewById(R.id.tv_selected_count);
        final String albumName = getIntent().getStringExtra("albumName");
        // The MediaStore query runs off the main thread; only onPreExecute and onPostExecute touch
        // views.
        new AsyncTask<Void, Void, ArrayList<MediaItem>>() {
            @Override
            protected ArrayList<MediaItem> doInBackground(Void... params) {
                return queryVideos(albumName);
            }

            @Override
            protected void onPreExecute() {
                albumNameText.setText("Loading Videos");
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(ArrayList<MediaItem> result) {
                albumNameText.setText(albumName);
                countText.setText(result.size() + " Video(s)");

                // For an empty album no thumbnail is loaded and no adapter is set, so the grid
                // stays empty.
                if (result.size() > 0) {
                    // The first item has the latest DATE_TAKEN; Glide center-crops it and
                    // setResource wraps it in a circular drawable, with error_video shown if it
                    // cannot be loaded.
                    Glide.with(getApplicationContext())
                            .load(result.get(0).path).asBitmap().centerCrop().error(R.drawable.error_video)
                            .into(new BitmapImageViewTarget(albumThumb) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    albumThumb.setImageDrawable(circularBitmapDrawable);
                                }
                            });

                    adapter = new VideoGridAdapter(NewVidePhotoActivity.this, result,
                            NewVidePhotoActivity.this);
                    // Starts the selection count at zero before the grid is shown.
                    adapter.setSelectedCount(0);
                    gridView.setAdapter(adapter);
                }
            }
        }.execute();

        findViewById(R.id.rlGetSelected).setOnClickListener(this);
        findViewById(R.id.rlSelectAll).setOnClickListener(this);
        findViewById(R.id.rlDeselectAll).setOnClickListener(this);
        try {
            // The face-down feature is opt-in and uses the first accelerometer the sensor service
            // lists.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.faceDownAction = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(
                        SENSOR_SERVICE);
                this.faceDownSensor = sensorManager
                        .getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(sensorListener,
                        this.faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns one MediaItem per video whose bucket display name equals albumName, ordered by
     * DATE_TAKEN newest first, with the DATA column as path and its last path segment as name. If
     * the query or a read throws, the error is logged, the cursor closed and the items read so far
     * returned.
     */
    private ArrayList<MediaItem> queryVideos(String albumName) {
        ArrayList<MediaItem> videoItems = new ArrayList<MediaItem>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{albumName},
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");
            // The count check keeps moveToFirst and the do-while off an empty cursor; moveToFirst
            // is needed so the first row is read before moveToNext.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));


                    videoItems.add(new MediaItem(path, true, new File(path).getName(), true));
                } while (cursor.moveToNext());
                cursor.close();

            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null)
                cursor.close();
        }
        return videoItems;
    }


    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Until the album has loaded, and for an empty album, there is no adapter to act on.
        if (adapter == null)
            return;
        switch (v.getId()) {

            case R.id.rlGetSelected:
                // The selected paths go back to the caller as the "paths" string list extra with
                // RESULT_OK; an empty selection shows a toast and keeps the screen open.
                ArrayList<String> paths = adapter.getSelectedPaths();
                if (paths.isEmpty()) {
                    Toast.makeText(this, "must select atleast One Video", Toast.LENGTH_LONG).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("paths",
                            paths);
                    this.setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case R.id.rlSelectAll:
                adapter.selectAll();
                break;
            case R.id.rlDeselectAll:
                adapter.deselectAll();
                break;

            default:
                break;
        }

    }

    @Override
    public void onSelectionCountChanged(int selectedCount) {
        selectedCountText.setText(selectedCount + " items(s) selected");

    }

    /** Runs the configured action once when the device is turned face down. */
    class FaceDownSensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            try {
                // values[2] is acceleration along the axis out of the screen; lying face down it
                // reads about -9.8 m/s², so the test fires only for -10 < z < -9.
                float z = event.values[2];
                if (((z <= 9.0F) || (z >= 10.0F))
                        && (z > -10.0F) && (z < -9.0F) && !faceDownTriggered) {
                    faceDownTriggered = true;
                    // faceDownAction holds a single value, so at most one of these three branches
                    // runs.
                    if (NewVidePhotoActivity.this.faceDownAction == 1)
                        AppUtils.launchApp(getApplicationContext(), getPackageManager(),
                                prefs.getString("Package_Name", null));
                    if (NewVidePhotoActivity.this.faceDownAction == 2) {
                        url = prefs.getString("URL_Name", null);
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    if (faceDownAction == 0) {
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK lets the home intent start outside this activity's task.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }

                }

            } catch (Exception e) {
            }
        }
    }
}
