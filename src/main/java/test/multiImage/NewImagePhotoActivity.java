/*
 * Shows one MediaStore bucket's images in a grid for multi-selection and returns the chosen paths
 * to the caller as a "paths" extra with RESULT_OK. The images load in an AsyncTask, and the
 * adapter exists only once that finishes, so the click handlers check for it first. Each stop
 * schedules a check one second later. If a call is active, another app is in front or the screen
 * is off, it finishes this screen and several others. An optional accelerometer listener opens a
 * configured app, URL or the home screen when the phone is laid face down.
 */
package test.multiImage;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selection.SelectionListener;

import calculator.applock.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cyneto.hide_photo_videos_lock.CalculatorActivity;
import com.cyneto.hide_photo_videos_lock.ImportActivity;
import com.cyneto.hide_photo_videos_lock.MainActivity;
import com.cyneto.hide_photo_videos_lock.R;
import com.gallery.config.AdConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NewImagePhotoActivity extends Activity implements View.OnClickListener, SelectionListener {
  private GridView gridView = null;
  TextView selectedCountText, countText, albumNameText;
  ImageView thumbnailView;
  PhotoAdapter photoAdapter;
  public int action;
  String url;
  SharedPreferences prefs;
  /**
   * faceDownTriggered is set on the first face-down reading and never cleared here, so the
   * configured action runs at most once per instance.
   */
  boolean isSelecting, faceDownTriggered;
  /**
   * Created on the first stop and reused by later stops; it is cancelled only in onDestroy.
   */
  Timer checkTimer;
  PowerManager powerManager;
  TelephonyManager telephonyManager;
  SensorManager sensorManager;
  /**
   * Set only when the "faceDown" preference is on. Otherwise sensorManager stays null, and
   * onResume and onStop skip the listener.
   */
  Sensor sensor;

  private SensorEventListener sensorListener = new FaceDownSensorListener();

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      if (sensorManager != null) {
        // Unregistering while stopped limits face-down detection to the time the screen is
        // visible; onResume registers again.
        sensorManager.unregisterListener(sensorListener);
      }
    } catch (Exception e) {
    }
    if (telephonyManager != null) {
      if (checkTimer == null) {
        checkTimer = new Timer();
      }
      // Each stop queues one check that runs a second later on the timer's thread.
      checkTimer.schedule(new SecurityCheckTask(), 1000);
    }
  }

  class SecurityCheckTask extends TimerTask {

    @Override
    public void run() {
      try {
        // If a static instance such as NewImageAlbumActivity.instance is null, finish throws, and
        // the empty catch skips the rest of both checks.
        if ((AppUtils.isInCall(telephonyManager)) || (!AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))) {
          MainActivity.currentActivity.finish();
          NewImageAlbumActivity.instance.finish();
          ImportActivity.instance.finish();
          finish();
        }
        // This check runs even after the first branch has finished the screens. It also opens
        // CalculatorActivity before closing them.
        if (!AppUtils.isScreenOn(powerManager)) {
          startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
          MainActivity.currentActivity.finish();
          NewImageAlbumActivity.instance.finish();
          ImportActivity.instance.finish();
          finish();
        }
      } catch (Exception e) {
      }
    }
  }

  @Override
  protected void onPause() {
    // Leaving plays R.anim.exit; entering plays activitychange, set in onResume.
    overridePendingTransition(0, R.anim.exit);
    super.onPause();
  }

  @Override
  protected void onResume() {
    try {
      if (sensorManager != null) {
        // Registers the listener again after onStop removed it, but only when onCreate set up the
        // sensor.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    } catch (Exception e) {

    }
    overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
    super.onResume();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the display awake while this activity is alive; onDestroy clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_new_video_images);
    AppUtils.applyNightMode(findViewById(R.id.viewNightMode));
    findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    gridView = (GridView) findViewById(R.id.gridview);
    thumbnailView = (ImageView) findViewById(R.id.iv_albumThumb);
    final int screenWidth = AdConfig.screenWidth;
    final int screenHeight = AdConfig.screenHeight;
    // The header thumbnail scales from a 480-px base: 120*720/480 = 180 px on a 720-wide phone.
    // Tablets and landscape use the screen height instead.
    if ((NewImageAlbumActivity.isTablet) || (NewImageAlbumActivity.isLandscape)) {
      thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(120 * screenHeight / 480,120 * screenHeight / 480));
    } else {
      thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(120 * screenWidth / 480,120 * screenWidth / 480));
    }
    albumNameText = (TextView) findViewById(R.id.tv_albumName);
    countText = (TextView) findViewById(R.id.tv_count);
    selectedCountText = (TextView) findViewById(R.id.tv_selected_count);
    // The bucket display name is used for both the query and the header text. A missing extra
    // reaches the query as the string "null" through String.valueOf.
    final String albumName = getIntent().getStringExtra("albumName");

    new AsyncTask < Void, Void, ArrayList < MediaItem >> () {

      @Override
      protected ArrayList < MediaItem > doInBackground(Void...params) {
        // Runs off the main thread; onPostExecute then builds the views on the UI thread.
        return loadImagesInBackground(params);
      }

      @Override
      protected void onPostExecute(ArrayList < MediaItem > result) {
        showImages(result);
      }

      protected ArrayList < MediaItem > loadImagesInBackground(Void...params) {
        return loadAlbumImages(albumName);
      }

      protected void showImages(ArrayList < MediaItem > result) {
        albumNameText.setText(albumName);
        countText.setText(result.size() + " Picture(s)");
        // An empty bucket hides the grid, header and select button and shows the no-image text. No
        // adapter is created, so the remaining buttons do nothing.
        if (result.size() < 1) {
          findViewById(R.id.tvNoImage).setVisibility(View.VISIBLE);
          findViewById(R.id.ll_header).setVisibility(View.GONE);
          findViewById(R.id.rlGetSelected).setVisibility(View.GONE);
          gridView.setVisibility(View.GONE);
          return;
        }
        // The first result is the newest image and is drawn as a circular header thumbnail.
        Glide.with(getApplicationContext()).load(result.get(0).path).asBitmap().centerCrop().error(R.drawable.error_image)
            .into(new BitmapImageViewTarget(thumbnailView) {
              @Override
              protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getResources(), resource);
                roundedBitmap.setCircular(true);
                thumbnailView.setImageDrawable(roundedBitmap);
              }
            });
        // The activity serves as both the context and the SelectionListener, so the adapter's
        // counts arrive in updateSelectedCount.
        photoAdapter = new PhotoAdapter(NewImagePhotoActivity.this, result, false, NewImagePhotoActivity.this);
        photoAdapter.setCheckboxVisibility(View.VISIBLE);
        gridView.setAdapter(photoAdapter);
      }
    }.execute();

    findViewById(R.id.rlGetSelected).setOnClickListener(new SelectButtonListener());
    findViewById(R.id.rlSelectAll).setOnClickListener(this);
    findViewById(R.id.rlDeselectAll).setOnClickListener(this);
    try {
      // "selectedPos" picks the face-down action: 0 opens the home screen, 1 launches an app, 2
      // opens a URL. A device with no accelerometer makes get(0) throw, and the catch leaves the
      // listener unregistered.
      if (prefs.getBoolean("faceDown", false)) {
        action = prefs.getInt("selectedPos", 0);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Each row becomes an album-flagged MediaItem named by its file name, newest DATE_TAKEN first.
   * No rows or a failure before the loop give an empty list; a failure inside the loop keeps the
   * rows read so far.
   */
  private ArrayList < MediaItem > loadAlbumImages(String album) {
    ArrayList < MediaItem > images = new ArrayList < MediaItem > ();
    Cursor cursor = null;
    try {
      cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { String.valueOf(album) }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
      if (cursor.getCount() <= 0) {
        cursor.close();
        return images;
      }
      cursor.moveToFirst();
      do {
        String pathOfImage = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        images.add(new MediaItem(pathOfImage, true, new File(pathOfImage).getName(), true));
      }
      while (cursor.moveToNext());
      cursor.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return images;
  }

  class SelectButtonListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      if (photoAdapter == null) {
        return;
      }
      // Selection is read from the MediaItem flags, which the adapter's toggles update.
      ArrayList < String > selectedPaths = photoAdapter.getSelectedPaths();
      if (selectedPaths.isEmpty()) {
        Toast.makeText(NewImagePhotoActivity.this, "must select atleast One Image", Toast.LENGTH_LONG).show();
        return;
      }
      Intent resultIntent = new Intent();
      // The paths go back as an ArrayList<String> extra under "paths" and are read from the result
      // intent.
      resultIntent.putExtra("paths", selectedPaths);
      setResult(RESULT_OK, resultIntent);
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (checkTimer != null) {
      checkTimer.cancel();
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    // Until the album has loaded there is no adapter to act on.
    if (photoAdapter == null) {
      return;
    }
    switch (v.getId()) {
      case R.id.rlSelectAll:
        // This flips between selecting all and selecting none, depending on whether everything is
        // already selected.
        photoAdapter.toggleSelectAll();
        break;

      case R.id.rlDeselectAll:
        photoAdapter.clearSelection();
        break;
    }
  }

  @Override
  public void updateSelectedCount(int selectedCount) {
    // Called by PhotoAdapter after each selection change, with the count it keeps.
    selectedCountText.setText(selectedCount + " items(s) selected");
  }

  class FaceDownSensorListener implements SensorEventListener {

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      try {
        // values[2] is acceleration along the z axis, about +9.8 face up and about -9.8 face down.
        // The empty first branch ignores face-up readings.
        float z = event.values[2];
        if ((z > 9F) && (z < 10F)) {} else if ((z > -10F) && (z < -9F)) {
          // Nothing in this class resets faceDownTriggered, so the action fires at most once per
          // instance of this activity.
          if (!faceDownTriggered) {
            faceDownTriggered = true;
            if (action == 1) {
              AppUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
            }
            if (action == 2) {
              url = prefs.getString("URL_Name", null);
              // A missing "URL_Name" makes Uri.parse throw. The catch swallows it, and because
              // faceDownTriggered is already set, the action is not retried.
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            if (action == 0) {
              Intent startMain = new Intent(Intent.ACTION_MAIN);
              startMain.addCategory(Intent.CATEGORY_HOME);
              // NEW_TASK starts the home screen as its own task, outside this activity's stack.
              startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(startMain);
            }
          }
        }
      } catch (Exception e) {}
    }
  }
}
