/*
 * Shows the contents of a private folder in app storage as a list or grid and lets the user open
 * files, enter subfolders, go back up, re-sort, and, in selection mode, delete, move or restore
 * items to a folder in shared storage. The displayed items live in the static mediaItems list.
 * loadItems fills it on a background thread and wraps it in a new ItemAdapter, and the delete and
 * restore AsyncTasks change files off the UI thread, then remove their items from the list in
 * onPostExecute. The current folder and the restore destination are static AdConfig fields. While
 * the activity is visible, a face-down accelerometer reading triggers a configured action. After
 * each stop, a one-shot timer check may finish the activity.
 */
package com.cyneto.hide_photo_videos_lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppUtils;
import calculator.applock.ToastUtils;
import chooser.FolderChooserAdapter;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.gallery.config.AdConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.until.AdsUtils;
import gallery.adapter.ItemAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

/**
 * Acts as its own click, item-click and long-click listener, so onClick and onItemClick dispatch
 * on the view id or the list position.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	GridView gridView;
	FrameLayout listStyleButton, gridStyleButton;
	ListView listView;
	String pendingPath;

	/**
	 * Values compared with selectedSensorAction to choose what a face-down tilt does.
	 */
	public static final int ACTION_GO_HOME = 0;
	public static final int ACTION_LAUNCH_APP = 1;
	public static final int ACTION_OPEN_URL = 2;
	public static final int OPTION_THREE = 3;
	/**
	 * Read from the "selectedPos" preference in onCreate, only when face-down handling is enabled.
	 */
	public int selectedSensorAction;
	Sensor faceDownSensor;
	SensorManager sensorManager;
	boolean pendingFlagB;
	boolean pendingFlagQ;
	boolean pendingFlagZ;
	/**
	 * True after entering a subfolder and false after going up. showLoadedItems plays the enter
	 * animation only when it is true.
	 */
	boolean shouldAnimate;
	/**
	 * Request codes checked in onActivityResult. Each of the three reloads the list when its
	 * activity returns RESULT_OK.
	 */
	public static final int REQUEST_ADD_FILES = 98794;
	public static final int REQUEST_MOVE_FILES = 9510;
	private static final int REQUEST_VIEW_NOTE = 423;
	boolean navigatingUp;
	/**
	 * Set by the first face-down reading. While it is true, later face-down readings do nothing.
	 */
	boolean sensorTriggered;
	/**
	 * Checked first in onBackPressed, so Back leaves selection mode before it navigates up a
	 * folder.
	 */
	boolean inSelectionMode;
	/**
	 * Kept in a field so SortChangeListener can dismiss the popup after applying a choice.
	 */
	PopupWindow sortPopup;
	/**
	 * Persisted as "isGrid". Decides whether loadItems fills the grid or the list.
	 */
	boolean isGridView;

	RelativeLayout headerLayout, addButtonContainer, headerEditLayout;

	/**
	 * Both are used only by SecurityCheckTask, which runs after onStop.
	 */
	TelephonyManager telephonyManager;
	PowerManager powerManager;
	/**** for ads ***/
	RelativeLayout adContainer;
	/**
	 * Looked up and loaded only when "hideAd" is explicitly false, otherwise it stays null, which
	 * is why every lifecycle method checks it for null.
	 */
	private AdView bannerAd;
	/**
	 * Read once in onCreate and written back plus one in onDestroy, so it counts activity
	 * instances that were destroyed.
	 */
	int appUseCount;
	/**
	 * Rebuilt and loaded in each onResume when ads are on, and set to null when they are hidden.
	 * Opening an image or video shows it only if it has finished loading.
	 */
	private InterstitialAd interstitialAd;

	protected void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	/**
	 * Settings are read before any view is configured, because the view mode and the sort flags
	 * they hold decide how loadItems builds and shows the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this screen exists. onDestroy clears the flag.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		// Keys "isGrid", "isNewFirst" and "foldersFirst" default to list view, oldest first, and
		// folders first.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isGridView = prefs.getBoolean("isGrid", false);
		newestFirst = prefs.getBoolean("isNewFirst", false);
		foldersFirst = prefs.getBoolean("foldersFirst", true);
		prefsEditor = prefs.edit();

		// Static reference used by the animation and dialog calls elsewhere in this class.
		MainActivity.currentActivity = this;

		adContainer = (RelativeLayout) findViewById(R.id.rl_ad);

		// "hideAd" defaults to true, so the banner is requested only after the preference has been
		// set to false.
		if (!prefs.getBoolean("hideAd", true)) {
			bannerAd = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerAd.loadAd(adRequest);
			bannerAd.setAdListener(new BannerAdListener());
		}

		// The overlay is found once and reapplied in every onResume.
		this.nightModeOverlay = findViewById(R.id.viewNightMode);
		AppUtils.applyNightMode(nightModeOverlay);

		// Visible from the start. showLoadedItems hides it only when the load finds items.
		emptyStateText = (TextView) findViewById(R.id.textView2);
		emptyStateText.setVisibility(View.VISIBLE);

		// show the calculator help dialogs...
		appUseCount = prefs.getInt("appUse", 0);
		// The hint appears if "showHinttNew" is still true, which is the default, or if
		// "forgetHintNew" is unset and this is exactly the tenth counted use. It is posted with a
		// one-second delay on the main thread.
		if (prefs.getBoolean("showHinttNew", true)
				|| (!prefs.getBoolean("forgetHintNew", false) && appUseCount == 10)) {
			new Handler().postDelayed(new ShowHintRunnable(), 1000);
		}

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// The selection flag is static and can outlive an earlier instance, so each new screen
		// starts with it cleared.
		ItemAdapter.isSelecting = false;

		// Stores the screen size in static AdConfig fields for other classes to read.
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		AdConfig.screenHeight = dMetrics.heightPixels;
		AdConfig.screenWidth = dMetrics.widthPixels;

		headerLayout = (RelativeLayout) findViewById(R.id.header);
		headerLayout.setBackgroundColor(getResources().getColor(
				R.color.toolbar_color_unselected));

		addButtonContainer = (RelativeLayout) findViewById(R.id.rl_addBtn);
		headerEditLayout = (RelativeLayout) findViewById(R.id.header_edit);

		// The folder is static, so a later instance in the same process reopens the last folder.
		// Only when it is unset does the screen start at the lock root under the app's private
		// files directory.
		if (AdConfig.currentFolder == null) {
			AdConfig.currentFolder = getFilesDir() + "/" + LOCK_FOLDER_NAME ;
		}
		File f = new File(AdConfig.currentFolder);
		// Creates the folder so that scanFolder's listFiles has a directory to list on first
		// launch.
		if (!f.exists()) {
			f.mkdirs();
		}

		addButton = (ImageButton) findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);

		gridStyleButton = (FrameLayout) findViewById(R.id.grid_style);
		gridStyleButton.setOnClickListener(this);
		listStyleButton = (FrameLayout) findViewById(R.id.list_style);
		listStyleButton.setOnClickListener(this);

		findViewById(R.id.rlCalc).setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);
		findViewById(R.id.rlSort).setOnClickListener(this);

		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		findViewById(R.id.rlInfo).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		// The toggle shows the button for the mode that is not active: grid mode shows the list
		// button, and the reverse.
		if (isGridView) {
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);

		} else {
			gridStyleButton.setVisibility(View.VISIBLE);
			listStyleButton.setVisibility(View.GONE);
		}

		// Asynchronous, so onCreate continues while the folder is scanned.
		loadItems();

		// When "isNew" is set, AppIntruderActivity opens on top of this screen.
		if (prefs.getBoolean("isNew", false)) {
			startActivity(new Intent(getApplicationContext(),
					AppIntruderActivity.class));
		}

		// Listens to the first accelerometer. Any failure, such as an empty sensor list making
		// get(0) throw, is swallowed, and the feature is then simply off.
		try {
			if (prefs.getBoolean("faceDown", false)) {
				selectedSensorAction = prefs.getInt("selectedPos", ACTION_GO_HOME);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				faceDownSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(faceDownListener,
						faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}

		// Load advertisement
		preloadedAd = new InterstitialAd(this);
		adsUtils = new AdsUtils(this);
		adsUtils.loadInterstitial(preloadedAd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The import result comes back in onActivityResult under REQUEST_ADD_FILES. The
		// interstitial is requested after the import screen has started.
		case R.id.add_btn:
			startActivityForResult(new Intent(getApplicationContext(),
					ImportActivity.class), REQUEST_ADD_FILES);
			adsUtils.showInterstitial(preloadedAd);
			break;

		case R.id.rlCalc:
			finish();
			break;
		case R.id.rlSetting:
			startActivity(new Intent(getApplicationContext(),
					SettingActivity.class));
			overridePendingTransition(R.anim.activitychange,
					android.R.anim.fade_out);
			adsUtils.showInterstitial(preloadedAd);
			break;
		case R.id.rlSort:
			showSortPopup();
			break;
		case R.id.rlCancel:
			exitSelectionMode();
			break;
		// The static item layout is set and selection is cleared before a new adapter is built
		// over the same mediaItems, which matches the order loadItems uses. The choice is
		// committed at once so the next launch opens in the same mode.
		case R.id.grid_style: // change view!
			isGridView = true; // Used to render next list!!!
			prefsEditor.putBoolean("isGrid", isGridView);
			prefsEditor.commit();
			ItemAdapter.itemLayout = R.layout.raw_item_grid;
			ItemAdapter.isSelecting = false;

			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);

			adapter = new ItemAdapter(this, mediaItems, false);
			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case R.id.list_style:

			isGridView = false; // Used to render next list!!!
			prefsEditor.putBoolean("isGrid", isGridView);
			prefsEditor.commit();
			ItemAdapter.itemLayout = R.layout.raw_item_list;
			ItemAdapter.isSelecting = false;
			listStyleButton.setVisibility(View.GONE);
			gridStyleButton.setVisibility(View.VISIBLE);

			adapter = new ItemAdapter(this, mediaItems, false);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;
		// Only the selected paths are sent. MoveFileActivity's RESULT_OK triggers
		// exitSelectionMode and a full reload in onActivityResult.
		case R.id.rlMove:
			ArrayList<String> filePaths = adapter.getSelectedPaths();

			if (filePaths.size() > 0) {
				Intent intent = new Intent(getApplicationContext(),
						MoveFileActivity.class);
				intent.putExtra("filePaths", filePaths);
				startActivityForResult(intent, REQUEST_MOVE_FILES);
			} else {
				showToast("Select atleast one item");
			}
			break;
		case R.id.rlInfo:
			DialogHelper.showUninstallNote(this, prefsEditor);
			break;

            // The default destination is a folder named after the app at the root of external
            // storage. It is listed first in the chooser.
            case R.id.rlRestore:
                if (AdConfig.restoreFolder == null) {
                    AdConfig.restoreFolder = Environment.getExternalStorageDirectory() + "/"
                            + getResources().getString(R.string.app_name);
                }

                final ArrayList<String> _labels = new ArrayList<String>();
                final ArrayList<String> _paths = new ArrayList<String>();

                _labels.add("Calculator folder (internal memory)");
                _paths.add(AdConfig.restoreFolder);

                // A second external files directory means a removable volume. Cutting
                // "/Android/data/<package>/files" from its path gives that volume's root, for
                // example "/storage/ABCD-1234/Android/data/<package>/files/Calculator" becomes
                // "/storage/ABCD-1234/Calculator".
                File[] dirs = ContextCompat.getExternalFilesDirs(
                        getApplicationContext(), "Calculator");
                if (dirs != null && dirs.length > 1) {
                    String path = new File(dirs[1], "").getAbsolutePath();
					String appRoot = path.replace("/Android/data/" + getPackageName()
                            + "/files", "");
					// If the cut did not match, the package name is still in the path, and the
					// sdcard option is left out.
					if (!appRoot.contains(getPackageName())) {
						_labels.add("Calculator folder (external sdcard)");
						_paths.add(appRoot);
					}
                }

                final Dialog chooserDialog = new Dialog(this,
                        R.style.CustomDialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                View chooserView = inflater.inflate(
                        R.layout.dialog_restore_chooser, null);
                ((TextView) chooserView.findViewById(R.id.textView1))
                        .setTypeface(AppUtils.typeface);
                final ListView folderList = (ListView) chooserView
                        .findViewById(R.id.lvDirs);
                FolderChooserAdapter chooserAdapter = new FolderChooserAdapter(_labels,
                        _paths, getApplicationContext());
                folderList.setAdapter(chooserAdapter);

                folderList.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The chosen path becomes AdConfig.restoreFolder, which
                        // RestoreSelectedTask swaps in for the current folder prefix.
                        // finishRestoreAll later resets it to the default.
                        chooserDialog.dismiss();
                        String path = _paths.get(position);

                        AdConfig.restoreFolder = path;
                        final ArrayList<AppLockItem> selectedItems = adapter
                                .getSelectedItems();

                        if (selectedItems.size() < 1) {
                            ToastUtils.showMessage(MainActivity.this,
                                    "No items selected to restore");
                            return;
                        }
                        if (AdConfig.restoreFolder == null) {
                            AdConfig.restoreFolder = Environment
                                    .getExternalStorageDirectory()
                                    + "/"
                                    + getResources().getString(
                                    R.string.app_name);
                        }
                        // Creates the destination root before the task starts. Per-file parent
                        // folders are made inside the task.
                        File file = new File(AdConfig.restoreFolder);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        new RestoreSelectedTask(selectedItems).execute(new Void[0]);

                    }
                });

                chooserDialog.setContentView(chooserView);
                chooserDialog.show();
                break;
            // The selection is read only when Confirm is pressed, so changes made while the dialog
            // is open still count.
            case R.id.rlDelete:
                final Dialog dialog = new Dialog(this,
                        R.style.CustomDialogTheme);
                View dialogView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
                ((TextView) dialogView.findViewById(R.id.textView1))
                        .setTypeface(AppUtils.typeface);
                ((TextView) dialogView.findViewById(R.id.tv_dialogText))
                        .setTypeface(AppUtils.typeface);

                dialog.setContentView(dialogView);

                dialogView.findViewById(R.id.rlConfirm).setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final ArrayList<AppLockItem> selectedItems = adapter
                                        .getSelectedItems();
                                dialog.dismiss();
                                if (selectedItems.size() < 1) {
                                    ToastUtils.showMessage(MainActivity.this,
                                            "No items selected to delete");
                                } else {
                                    new DeleteSelectedTask(selectedItems).execute(new Void[0]);
                                }
                            }
                        });
                dialogView.findViewById(R.id.rlCancel).setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                break;

		}

	}

	/**
	 * Enters selection mode with the pressed item already selected. Returning true consumes the
	 * press, so no item click follows.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index,
			long id) {

		enterSelectionMode(index);
		return true;
	}

	/**
	 * Static position of the last item opened from this screen.
	 */
	static int lastClickedPosition;

	/**
	 * Items with locked set are treated as files and opened by type, while the rest are folders
	 * whose title is their full path. Any exception, such as a stale index, is swallowed, and the
	 * click then does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long id) {
		try {
			final AppLockItem item = mediaItems.get(index);

			if (item.locked) { // open this item...
				lastClickedPosition = index;
				int type = item.index;

				// Notes are opened for a result so that REQUEST_VIEW_NOTE reloads the folder when
				// the note screen returns OK. Images and videos are started without a result.
				if (type == AdConfig.typeText) {
					Intent intent = new Intent(getApplicationContext(),
							ViewNoteActivity.class);
					intent.putExtra("filePath", item.title);
					startActivityForResult(intent, REQUEST_VIEW_NOTE);
					return;
				} else if (type == AdConfig.typeImage) {
					Intent intent = new Intent(getApplicationContext(),
							ViewImageActivity.class);
					intent.putExtra("name", item.packageName);
					startActivity(intent);

					if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()){
                            interstitialAd.show();
                        }
					}
				} else if (type == AdConfig.typeVideo) {
					Intent intent = new Intent(getApplicationContext(),
							VideoViewNEWActivity.class);
					intent.putExtra("videoPath", item.title);
					startActivity(intent);

					if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()){
                            interstitialAd.show();
                        }
					}
				}
			} else { // navigate to the child folder...
				// The old list is cleared before currentFolder moves, and loadItems then replaces
				// mediaItems with the child folder's contents.
				ItemAdapter.isSelecting = false;
				mediaItems.clear();

				AdConfig.currentFolder = item.title;
				navigatingUp = false;
				shouldAnimate = true;
				loadItems();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Back first leaves selection mode, then at the lock root closes the screen. Otherwise it
	 * moves currentFolder to its parent, for example "<root>/Trip" becomes "<root>", and reloads.
	 * finishRestoreAll also calls this method.
	 */
	public void onBackPressed() {
		if (inSelectionMode) {
			exitSelectionMode();
			return;
		}
		String path;
		File folderF = new File(AdConfig.currentFolder);
		String folderName = folderF.getName().trim();
		if (folderName.equalsIgnoreCase(LOCK_FOLDER_NAME)) {
			finish();
			return;
		} else {
			path = folderF.getParent();
			AdConfig.currentFolder = path;
			shouldAnimate = false;
			navigatingUp = true;
			Animation animation = AnimationUtils.loadAnimation(currentActivity,
					R.anim.exit);
			// The reload runs when the exit animation ends, so the old items stay visible while
			// they animate out.
			animation.setAnimationListener(new AnimationEndListener());
			// An empty folder has nothing to animate, so it reloads at once.
			if (mediaItems.size() <= 0) {
				loadItems();
			} else {
				if (isGridView) {
					gridView.startAnimation(animation);
				} else {
					listView.startAnimation(animation);
				}

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed child screens leave the list untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_ADD_FILES) {
			if (prefs.getInt("addCount", 0) < 2)
			{
				showPromoDialogDelayed();
			}

			// The rate dialog depends on the count before it is incremented. With ct at 5, the
			// dialog shows and 6 is stored. At 8 it shows again, unless "neverRate" is set.
			int ct = prefs.getInt("rateCount", 0);

			if (prefs.getBoolean("neverRate", false))
				; // don't show....
			else if (ct == 5 || prefs.getInt("rateCount", 0) == 8) {
				DialogHelper.showRateDialog(currentActivity, prefs); // shows the dialog.
			}

			prefsEditor.putInt("rateCount", ++ct);
			prefsEditor.commit();

			// Both lists are cleared before the reload, so the old adapter shows nothing while the
			// scan runs.
			mediaItems.clear();
			allItems.clear();
			showToast(getString(R.string.file_added));
			loadItems();

		} else if (requestCode == REQUEST_MOVE_FILES) { // some were moved...
			exitSelectionMode();
			mediaItems.clear();
			allItems.clear();
			showToast(getString(R.string.file_moved));
			loadItems();
		} else if (requestCode == REQUEST_VIEW_NOTE) {
			mediaItems.clear();
			allItems.clear();
			loadItems();
		}
	}

	/**
	 * One listener instance, so onStop unregisters the same object that onCreate and onResume
	 * register.
	 */
	private SensorEventListener faceDownListener = new FaceDownSensorListener();

	class FaceDownSensorListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float z = event.values[2];

				if (z > 9 && z < 10) {
					// shows it is in flat position facing upp.
				} else if (z > -10 && z < -9) {
					// shows it is in face down position.
					if (!sensorTriggered) {
						sensorTriggered = true;
						// The stored selectedPos chooses the action: ACTION_LAUNCH_APP launches the saved
						// package, ACTION_OPEN_URL opens the saved URL, and ACTION_GO_HOME goes to the
						// home screen.
						if (selectedSensorAction == ACTION_LAUNCH_APP) {
							AppUtils.launchApp(getApplicationContext(),
									getPackageManager(),
									prefs.getString("Package_Name", null));
						}
						if (selectedSensorAction == ACTION_OPEN_URL) {
							actionUrl = prefs.getString("URL_Name", null);
							Intent webIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(actionUrl));
							startActivity(webIntent);
						}
						if (selectedSensorAction == ACTION_GO_HOME) {

							Intent mHomeIntent = new Intent(
									Intent.ACTION_MAIN);
							mHomeIntent.addCategory(Intent.CATEGORY_HOME);
							mHomeIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(mHomeIntent);

						}
					}
				}

			} catch (Exception e) {
			}
		}

	};

	/**
	 * Posts the toast one second later on a Handler bound to the calling thread's looper. It is
	 * called from the UI thread.
	 */
	public void showToast(final String text) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG)
						.show();
			}
		},1000);


	}

	/**
	 * Deletes children depth-first, because File.delete only removes empty directories. The folder
	 * passed in is kept, and callers delete it afterwards.
	 */
	private void deleteRecursively(File folder) {
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteRecursively(file);
				file.delete();
			} else {
				file.delete();
			}
		}

	}

	/**
	 * Only shows the empty-state text. Hiding it happens in showLoadedItems.
	 */
	private void updateEmptyState() {
		if (adapter.getCount() < 1) {
			emptyStateText.setVisibility(View.VISIBLE);
			emptyStateText.setText(getResources().getString(R.string.add_files_string));
		}
	}
	
	/**
	 * Drops an exported item from the shared list and refreshes the view, and the toast follows
	 * after one second.
	 */
	public void removeExportedItem(AppLockItem ai) {
		mediaItems.remove(ai);
		adapter.notifyDataSetChanged();
		showToast("File Exported");
	}
	
	public void removeDeletedItem(AppLockItem ai) {
		mediaItems.remove(ai);
		adapter.notifyDataSetChanged();
		showToast("File Deleted");
	}

	/**
	 * The item is captured when the task is built, so later changes to the list do not change
	 * which file is deleted.
	 */
	public void deleteItemAt(final int index) {

		new DeleteItemTask(mediaItems.get(index)).execute(new Void[0]);
	}

	/**
	 * Ensures the default destination is set before the item's task rewrites its path against
	 * restoreFolder.
	 */
	public void restoreItemAt(int index) {
		if (AdConfig.restoreFolder == null) {
			AdConfig.restoreFolder = Environment.getExternalStorageDirectory() + "/"
					+ getResources().getString(R.string.app_name);
		}
		new RestoreItemTask(mediaItems.get(index)).execute(new Void[0]);
	}

	/**
	 * A raw AsyncTask: each override casts and forwards to a typed helper. execute(new Void[0])
	 * makes params that very Void[] array, so the (Void[]) cast in doInBackground succeeds.
	 */
	class DeleteSelectedTask extends AsyncTask {

		ArrayList<AppLockItem> selectedItems;
		ProgressDialog progressDialog;

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateDeleteProgress((Integer[]) values);
		};

		public DeleteSelectedTask(final ArrayList<AppLockItem> selectedItems) {
			this.selectedItems = selectedItems;
		}

		@Override
		protected void onPreExecute() {

			// Not cancelable, with its maximum set to the number of selected items. Progress
			// counts top-level items, not the files inside folders.
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle(getString(R.string.please_wait));
			progressDialog.setMessage(getString(R.string.it_takes_a_while));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			progressDialog.show();
			progressDialog.setMax(selectedItems.size());
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {

			return deleteAllInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			finishDeleteAll((Void) result);
		}

		/**
		 * Publishes one step per selected item. With three items the bar reads 1, 2, 3, however
		 * many files a selected folder holds.
		 */
		protected Void deleteAllInBackground(Void[] params) {
			int ct = 0;
			for (AppLockItem item : selectedItems) {
				String pathName = item.title;
				File fileToDelete = new File(pathName);
				if (fileToDelete.isDirectory()) {
					deleteRecursively(fileToDelete);
					fileToDelete.delete();
				} else {
					fileToDelete.delete();
				}

				ct++;
				publishProgress(new Integer[]{ct});
			}
			return null;
		}

		/**
		 * Runs on the UI thread through onProgressUpdate. values[0] is the running item count.
		 */
		protected void updateDeleteProgress(Integer[] values) {
			progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * The dismiss is wrapped in a try so that a dialog whose window is already gone does not
		 * stop the cleanup. Selection mode ends before the items are removed.
		 */
		protected void finishDeleteAll(Void result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			exitSelectionMode();
			// The items leave the shared list here, on the UI thread, together with the adapter's
			// notification.
			mediaItems.removeAll(selectedItems);
			adapter.notifyDataSetChanged();
			updateEmptyState();
			super.onPostExecute(result);
		}
	}

	/**
	 * Deletes one item on a background thread. It shows an indeterminate-looking horizontal
	 * dialog, because no progress is ever published.
	 */
	public class DeleteItemTask extends AsyncTask {

		ProgressDialog progressDialog;
		AppLockItem item;

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle(getString(R.string.please_wait));
			progressDialog.setMessage(getString(R.string.it_takes_a_while));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			super.onPreExecute();
		}

		public DeleteItemTask(AppLockItem item) {

			this.item = item;
		}

		@Override
		protected Object doInBackground(Object[] params) {

			return deleteInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			finishDelete((Void) result);
		}

		protected Void deleteInBackground(Void[] params) {
			// A folder is emptied recursively and then removed. A plain file is deleted directly.
			File fileToDelete = new File(item.title);
			if (fileToDelete.isDirectory()) {
				deleteRecursively(fileToDelete);
				fileToDelete.delete();
			} else {
				fileToDelete.delete();
			}

			return null;
		}

		protected void finishDelete(Void result) {

			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {

			}
			// Removes the captured item and refreshes the adapter. updateEmptyState shows the hint
			// when the folder is now empty.
			mediaItems.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyState();

			super.onPostExecute(result);

		}

	}

	/**
	 * Moves every selected item from the lock folder to AdConfig.restoreFolder. Folder structure
	 * below the current folder is kept, and per-file copy percentages appear on a custom progress
	 * bar.
	 */
	class RestoreSelectedTask extends AsyncTask {

		ArrayList<AppLockItem> selectedItems;
		ProgressDialog progressDialog;
		long totalSize;
		String mimeType;
		int totalCount;
		/**
		 * One-based number of the item being restored, shown as "n/total" in countText.
		 */
		int itemNumber = 1;
		TextView countText;
		NumberProgressBar progressBar;
		/**
		 * The last percentage shown. -1 makes the first value of a new file pass the filter in
		 * updateRestoreProgress.
		 */
		int previousProgress = -1;

		public RestoreSelectedTask(ArrayList<AppLockItem> selectedItems) {

			this.selectedItems = selectedItems;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return restoreAllInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishRestoreAll((Void) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateRestoreProgress((Integer[]) values);
		}

		protected void updateRestoreProgress(Integer... params) {
			int param = params[0];

			// Only increases reach the bar, so repeated or lower values from the copy loop are
			// dropped. The 0 published before each file is always accepted, so a new file starts
			// from zero even when the previous file's last values arrive late.
			if (param == 0 || param - previousProgress > 0) {
				progressBar.setProgress(params[0]);

				previousProgress = param;
			}

			super.onProgressUpdate(params);
		};

		/**
		 * show() runs before setContentView, so the custom layout replaces the content the
		 * ProgressDialog installs when it is first shown.
		 */
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			View progView = getLayoutInflater().inflate(
					R.layout.progress_dialog, null);

			progressDialog.show();
			progressDialog.setContentView(progView);
			progressDialog.setCancelable(false);

			progressBar = (NumberProgressBar) progView
					.findViewById(R.id.progressBar1);

			TextView warningText = (TextView) progView.findViewById(R.id.textView2);
			((TextView) progView.findViewById(R.id.tvTitle)).setText("Unhiding..");

			countText = (TextView) progView.findViewById(R.id.tvCount);

			totalCount = selectedItems.size();
			// Starts at "1/N". Each item's background step posts its own number.
			countText.setText("1/" + totalCount);

			countText.setTypeface(AppUtils.typeface);
			warningText.setTypeface(AppUtils.typeface);
			Animation animation = AnimationUtils.loadAnimation(
					MainActivity.this, R.anim.textslidedown);

			warningText.startAnimation(animation);

			super.onPreExecute();
		}

		/**
		 * For each item, the counter text is posted to the UI thread, then the file is moved, or a
		 * non-empty folder is restored recursively and deleted. An empty folder is only deleted.
		 * Progress is then reset to 0 before the next item.
		 */
		protected Void restoreAllInBackground(Void... params) {

			for (AppLockItem item : selectedItems) {
				final File origF = new File(item.title);
				runOnUiThread(new Runnable() {
					public void run() {
						if (origF.isDirectory()) {
							countText.setText(itemNumber + "/" + totalCount
									+ "\n(directory)");
						} else {
							countText.setText(itemNumber + "/" + totalCount);
						}
					}
				});

				if (!origF.isDirectory()) {
					restoreFileEntry(origF);
				} else {
					if (origF.list().length > 0) {
						restoreDirectory(origF);
						origF.delete();
					} else {
						origF.delete();
					}
				}

				previousProgress = -1;

				publishProgress(new Integer[]{0});

				itemNumber++;
			}

			return null;
		}

		private void restoreFileEntry(File origF) {
			String origPath;
			origPath = origF.getAbsolutePath();
			String fileName = origF.getName().toLowerCase();
			String type = fileName.substring(fileName.lastIndexOf(".") + 1,
					fileName.length());
			if (type.equals("jpg") || type.equals("jpeg") || type.equals("png")
					|| type.equals("gif")) {
				mimeType = "image/*";
			} else if (type.equals("mp4") || type.equals("3gp")
					|| type.equals("avi") || type.equals("mkv")
					|| type.equals("wmv")) {
				mimeType = "video/*";
			} else if (type.equals("txt")) {
				mimeType = "";
			} else {
				mimeType = "";
			}

			// Replacing the current folder prefix with the destination keeps subfolders. With
			// currentFolder "<root>/Trip", "<root>/Trip/a/b.jpg" becomes "<restore>/a/b.jpg".
			String newPath = origPath.replace(AdConfig.currentFolder, AdConfig.restoreFolder);
			File newF = new File(newPath);

			if (!newF.getParentFile().exists()) {
				newF.getParentFile().mkdirs();
			}

			// A rename works only within one filesystem. When it fails, for example moving from
			// app storage to an sdcard, the file is copied in 1 KB chunks and the source is
			// deleted afterwards.
			if (!origF.renameTo(newF)) {
				try (InputStream in = new FileInputStream(origF);
						OutputStream out = new FileOutputStream(newF)) {

					byte[] buf = new byte[1024];
					int len, percent;
					long totalSent = 0;
					int totalSize = 0;
					// available() is used as the file size. For a 4096-byte file, the first chunk
					// publishes 1024*100/4096 = 25. An empty file reads -1 at once, so the loop
					// never divides.
					totalSize = in.available();
					while ((len = in.read(buf)) != -1) {
						totalSent += len;
						percent = (int) ((totalSent * 100) / totalSize);

						publishProgress(new Integer[]{percent});
						out.write(buf, 0, len);
					}
					out.flush();
					out.close();
					in.close();

					if (!origF.delete()) {
						FileUtils.deleteQuietly(origF);
					}

					if (mimeType.length() > 2) {
                        AppUtils.scanMediaFile(
								MainActivity.this.getApplicationContext(),
								newF, mimeType);
					}

				} catch (Exception ex) {

					// Any failure in the copy falls back to a commons-io moveFile. If that also
					// fails, a toast is posted to the UI thread, and the loop goes on with the
					// next file.
					try {
						FileUtils.moveFile(origF, newF);
						if (mimeType.length() > 2) {
                            AppUtils.scanMediaFile(
									MainActivity.this.getApplicationContext(),
									newF, mimeType);
						}
					} catch (IOException e) {
						runOnUiThread(new ExportFailedToast());
					}
				}
			}
		}

		class ExportFailedToast implements Runnable {
			@Override
			public void run() {

				Toast.makeText(
						MainActivity.this.getApplicationContext(),
						MainActivity.this
								.getString(R.string.exception_file_export_failed),
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Restores a folder depth-first. Each file resets the progress bar to 0 before it is
		 * copied, and each subfolder is deleted once its files have been moved out.
		 */
		private void restoreDirectory(File folder) {
			File[] files = folder.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					restoreDirectory(file);
					file.delete();
				} else {
					previousProgress = -1;
					publishProgress(new Integer[]{0});
					restoreFileEntry(file);
				}
			}

		}

		/**
		 * restoreFolder goes back to the default, so a later single-item restore does not reuse
		 * the sdcard choice.
		 */
		protected void finishRestoreAll(Void result) {

			try {
				AdConfig.restoreFolder = Environment.getExternalStorageDirectory() + "/"
						+ getResources().getString(R.string.app_name);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			mediaItems.removeAll(selectedItems);
			adapter.notifyDataSetChanged();
			updateEmptyState();

			// Selection mode is normally still on here, so this call only leaves it. Outside
			// selection mode it would go up a folder, or close the screen at the root.
			onBackPressed();

			Toast.makeText(MainActivity.this,
					getString(R.string.files_are_restored), Toast.LENGTH_LONG)
					.show();
			super.onPostExecute(result);
		}

	}

	/**
	 * Restores a single item with a horizontal ProgressDialog that shows the percentage of the
	 * current file. The restored path, rebuilt in the background step, is scanned with the last
	 * file's MIME type when it finishes.
	 */
	class RestoreItemTask extends AsyncTask {

		AppLockItem item;
		ProgressDialog progressDialog;
		String mimeType;

		public RestoreItemTask(AppLockItem item) {
			this.item = item;

			File fileToRestore = new File(item.title);

			// Runs on the thread that builds the task, before the task executes.
			countFiles(fileToRestore);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return restoreInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishRestore((File) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateRestoreProgress((String[]) values);
		}

		protected void onPreExecute() {
			// From API 21, the dialog uses the platform Material light alert theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				progressDialog = new ProgressDialog(MainActivity.this,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else
				progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(getString(R.string.restoring));
			progressDialog
					.setMessage(getString(R.string.please_do_not_press_home));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Progress arrives as a decimal string because this task publishes String values. For
		 * example "42" sets the bar to 42.
		 */
		protected void updateRestoreProgress(String... params) {
			progressDialog.setProgress(Integer.parseInt(params[0]));

			super.onProgressUpdate(params);
		}

		int fileCount;

		/**
		 * Counts every entry below the folder, files and subfolders alike, recursively. A plain
		 * file counts as 0, because listFiles then returns null.
		 */
		private void countFiles(File folder) {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) {
					fileCount++;
					if (file.isDirectory()) {
						countFiles(file);
					}
				}
			}

		}

		protected File restoreInBackground(Void... params) {

			File file = new File(item.title);

			if (!file.isDirectory()) {
				restoreFile(file);
			} else {
				if (file.list().length > 0) {
					restoreDirectory(file);
					file.delete();
				} else {
					file.delete();
				}
			}

			// The restored path, for the media scan in finishRestore.
			return new File(item.title.replace(AdConfig.currentFolder, AdConfig.restoreFolder));
		}

		/**
		 * Depth-first, like RestoreSelectedTask.restoreDirectory, but without resetting progress
		 * between files.
		 */
		private void restoreDirectory(File folder) {
			File[] files = folder.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					restoreDirectory(file);
					file.delete();
				} else {
					restoreFile(file);
				}
			}

		}

		/**
		 * Same move as restoreFileEntry: the type is taken from the extension, the current folder
		 * prefix is swapped for restoreFolder, a rename is tried, then a copy, then moveFile.
		 * mimeType is a field, so it ends up holding the last file's type.
		 */
		private void restoreFile(File fileToRestore) {

			String origPath = fileToRestore.getAbsolutePath();
			String fileName = fileToRestore.getName().toLowerCase();
			String type = fileName.substring(fileName.lastIndexOf(".") + 1,
					fileName.length());

			// An unmatched extension, like a note, gets an empty mimeType, which is not scanned.
			// mimeType stays null only when no file is restored.
			if (type.equals("jpg") || type.equals("jpeg") || type.equals("png")
					|| type.equals("gif")) {
				mimeType = "image/*";
			} else if (type.equals("mp4") || type.equals("3gp")
					|| type.equals("avi") || type.equals("mkv")
					|| type.equals("wmv")) {
				mimeType = "video/*";
			} else if (type.equals("txt")) {
				mimeType = "";
			} else {
				mimeType = "";
			}

			String newPath = origPath.replace(AdConfig.currentFolder, AdConfig.restoreFolder);
			File newF = new File(newPath);
			if (!newF.getParentFile().exists()) {
				newF.getParentFile().mkdirs();
			}

			if (!fileToRestore.renameTo(newF)) {
				try (InputStream in = new FileInputStream(fileToRestore);
						OutputStream out = new FileOutputStream(newF)) {

					byte[] buf = new byte[1024];
					int len;
					long totalSent = 0;
					int percent;
					// The percentage is relative to available() at open. For a 2048-byte file the
					// values are "50" and then "100".
					int totalSize = in.available();
					while ((len = in.read(buf)) != -1) {
						totalSent += len;
						percent = (int) ((totalSent * 100) / totalSize);
						publishProgress(new String[]{String.valueOf(percent)});
						out.write(buf, 0, len);
					}
					out.flush();
					out.close();
					in.close();

					if (!fileToRestore.delete()) {
						FileUtils.deleteQuietly(fileToRestore);
					}

					if (mimeType.length() > 2) {
						AppUtils.scanMediaFile(
								MainActivity.this.getApplicationContext(), newF,
								mimeType);
					}

				} catch (Exception ex) {
					try {
						FileUtils.moveFile(fileToRestore, newF);
						if (mimeType.length() > 2) {
                            AppUtils
									.scanMediaFile(MainActivity.this
													.getApplicationContext(), newF,
											mimeType);
						}
					} catch (IOException e) {

						runOnUiThread(new ExportFailedToast());
					}
				}
			}
		}

		class ExportFailedToast implements Runnable {
			@Override
			public void run() {

				Toast.makeText(
						MainActivity.this.getApplicationContext(),
						MainActivity.this
								.getString(R.string.exception_file_export_failed),
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * The result path was built in the background with the chosen restoreFolder, so resetting
		 * restoreFolder here does not change it.
		 */
		protected void finishRestore(File result) {
			try {
				AdConfig.restoreFolder = Environment.getExternalStorageDirectory() + "/"
						+ getResources().getString(R.string.app_name);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			Log.e("devlog", "test");
			mediaItems.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyState();

			// mimeType is still null when no file was restored, for example an empty directory.
			// In that case the method returns before the scan, the toast and
			// super.onPostExecute.
			if (mimeType == null) {
				return;
			}

            // For a folder, the folder path is scanned with the last restored file's type.
            AppUtils.scanMediaFile(
					MainActivity.this.getApplicationContext(), result, mimeType);

			Toast.makeText(MainActivity.this,
					getString(R.string.file_restored), Toast.LENGTH_LONG)
					.show();

			super.onPostExecute(result);
		}

	}

	/**
	 * Shows the uninstall note two seconds after the call, on the main thread.
	 */
	void showPromoDialogDelayed() {

		new Handler().postDelayed(new Runnable() {
			public void run() {

				DialogHelper.showUninstallNote(MainActivity.this, prefsEditor);
			}
		}, 2000);
	}

	/**
	 * Counts this use for the tenth-use hint check in onCreate, then undoes the keep-screen-on
	 * flag and releases the banner.
	 */
	protected void onDestroy() {
		if (prefsEditor != null) {
			prefsEditor.putInt("appUse", appUseCount + 1);
			prefsEditor.commit();
		}
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (bannerAd != null) {
			bannerAd.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Reapplies night mode in case it changed on another screen. prefs is reloaded if missing,
	 * because "hideAd" is checked on every resume.
	 */
	protected void onResume() {
		if (nightModeOverlay != null) {
			AppUtils.applyNightMode(nightModeOverlay);
		}

		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		if (!prefs.getBoolean("hideAd", true)) {
			if (bannerAd != null) {
				bannerAd.resume();
			}

			// A fresh interstitial is requested on every resume while ads are on.
			interstitialAd = new InterstitialAd(getApplicationContext());
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		} else {
			if (adContainer != null) {
				interstitialAd = null;
				adContainer.setVisibility(View.GONE);
			}
		}

		// Re-registers the face-down listener that onStop removed. sensorManager is set only when
		// face-down handling was enabled in onCreate.
		try {
			if (sensorManager != null) {
				sensorManager.registerListener(faceDownListener,
						faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}

		super.onResume();
	}

	/**
	 * Runs once on the Timer's thread, one second after onStop. It closes this screen if a call is
	 * active or another app is in the foreground. If the screen is off, it also opens
	 * CalculatorActivity with CLEAR_TOP, and any exception is only printed.
	 */
	class SecurityCheckTask extends TimerTask {

		@Override
		public void run() {
			try {
				if (AppUtils.isInCall(telephonyManager)
						|| (!AppUtils.getForegroundPackage(getApplicationContext())
								.equals(getPackageName()))) {
					finish();
				}
				if (!AppUtils.isScreenOn(powerManager)) {
					finish();
					Intent intent = new Intent(getApplicationContext(),
							CalculatorActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onStart() {

		super.onStart();

	}

	/**
	 * The sensor is unregistered first, so no face-down action fires while the screen is stopped.
	 */
	@Override
	public void onStop() {

		super.onStop();
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(faceDownListener);
			}
		} catch (Exception e) {
		}
		// One second after the activity stops, SecurityCheckTask runs once on a Timer thread. The
		// previous stop's Timer is cancelled, so its thread does not linger.
		if (telephonyManager != null) {
			if (securityTimer != null) securityTimer.cancel();
			securityTimer = new Timer();
			securityTimer.schedule(new SecurityCheckTask(), 1000);
		}
	}

	/**
	 * Replaced on each stop. The previous Timer is cancelled before the new one is scheduled.
	 */
	Timer securityTimer;

	/**
	 * URL read from "URL_Name" at the moment of a face-down reading.
	 */
	String actionUrl;

	TextView emptyStateText;
	View nightModeOverlay;
	int pendingCount;

	/**
	 * Name of the lock root under getFilesDir. onBackPressed compares folder names with it to
	 * decide when to close the screen instead of going up.
	 */
	private String LOCK_FOLDER_NAME = "locker1762";

	/**
	 * Public and static, so the list outlives this activity. loadItems replaces it with a new
	 * list, and each new adapter wraps whichever list is current when it is built.
	 */
	public static ArrayList<AppLockItem> mediaItems = new ArrayList<AppLockItem>();
	public static MainActivity currentActivity;
	/**
	 * Sort flags read by scanFolder and SortChangeListener. SortChangeListener saves them.
	 */
	boolean newestFirst;
	boolean foldersFirst;

	/**
	 * Copy of the last loaded list, filled after each scan and cleared before reloads.
	 */
	ArrayList<AppLockItem> allItems = new ArrayList<AppLockItem>();
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Rebuilt on every load and view switch. The selection state lives in it, so a rebuild drops
	 * any selection.
	 */
	ItemAdapter adapter;

	ImageButton addButton;

	/**
	 * Reloads currentFolder: onPreExecute shows "Loading data..." and fixes the path,
	 * doInBackground scans the folder, and onPostExecute builds a new adapter on the visible view.
	 */
	private void loadItems() {

		new AsyncTask() {

			@Override
			protected void onPreExecute() {
				emptyStateText.setVisibility(View.VISIBLE);
				emptyStateText.setText("Loading data...");
				// A null or very short path, such as "/", falls back to the lock root.
				if (AdConfig.currentFolder == null || AdConfig.currentFolder.length() < 5) {
					AdConfig.currentFolder = getFilesDir() +  "/"
                            + LOCK_FOLDER_NAME;
				}
				File f = new File(AdConfig.currentFolder);
				String folderName = f.getName().trim();

				if (folderName.equals(LOCK_FOLDER_NAME)) {

				} else {

				}
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return loadInBackground((Void[]) params);
			}

			// Assigns the new list on the worker thread. The adapter is only built over it later,
			// on the UI thread.
			protected Void loadInBackground(Void[] params) {
				mediaItems = scanFolder(AdConfig.currentFolder);

				allItems.clear();
				for (AppLockItem ai : mediaItems) {
					allItems.add(ai);
				}

				return null;
			}

			// Builds the item list from the folder: child folders and files
			// (image, video, text), ordered by the sort settings.
			private ArrayList<AppLockItem> scanFolder(String path) {
				ArrayList<AppLockItem> info = new ArrayList<AppLockItem>();
				ArrayList<AppLockItem> childFolders = new ArrayList<AppLockItem>();
				File folderFile = new File(path);
				File[] files = folderFile.listFiles();

				// First pass: folders only, in the order listFiles returns. Each folder is named
				// by the text after the last '/'.
				for (File file : files) {
					if (file.isDirectory()) {
						String folderPath = file.getAbsolutePath();
						AppLockItem ai = new AppLockItem(folderPath, false,
								folderPath.substring(folderPath.lastIndexOf("/") + 1,
										folderPath.length()), false, AdConfig.typeFolder);
						childFolders.add(ai);
					}
				}

				// Newest first is done by reversing the listFiles order. No file dates are
				// compared.
				if (newestFirst && !childFolders.isEmpty())
					Collections.reverse(childFolders);

				ArrayList<AppLockItem> items = new ArrayList<AppLockItem>();
				// Second pass: files only. Because the type test is a substring match,
				// "notes_mp4.txt" is typed as video, since the video test comes before the text
				// test.
				for (File file : files) {

					if (!file.isDirectory()) {
						int index;
						String filePath = file.getAbsolutePath();
						String fileName = file.getName();

						boolean lockState = true;

						// The type is picked by a substring test on the file name, in this order:
						// image, video, text. The first match wins, and anything else is treated
						// as an image.
						if (fileName.contains("jpg") || fileName.contains("jpeg")
								|| fileName.contains("JPG") || fileName.contains("JPEG")
								|| fileName.contains("PNG") || fileName.contains("png")
								|| fileName.contains("gif")) {
							index = AdConfig.typeImage;
						} else if (fileName.contains("mp4") || fileName.contains("3gp")
								|| fileName.contains("avi") || fileName.contains("wmv")
								|| fileName.contains("mkv")) {
							index = AdConfig.typeVideo;
							lockState = true;
						} else if (fileName.contains("txt")) {
							index = AdConfig.typeText;
							lockState = false;
						} else {
							index = AdConfig.typeImage;
							lockState = false;
						}

						AppLockItem ai = new AppLockItem(filePath, true, fileName,
								lockState, index);

						items.add(ai);
					}
				}

				if (newestFirst && !items.isEmpty())
					Collections.reverse(items);

				// foldersFirst decides which group comes first. The order inside each group is
				// kept.
				if (foldersFirst) {
					info.addAll(childFolders);
					info.addAll(items);
				} else {
					info.addAll(items);
					info.addAll(childFolders);
				}

				return info;
			}

			protected void onPostExecute(Object v) {

				showLoadedItems((Void) v);
			}

			// Runs on the UI thread and builds a new adapter over the list just scanned. Listeners
			// are attached to whichever view is shown, and the enter animation plays only after a
			// move into a subfolder.
			protected void showLoadedItems(Void v) {

				if (isGridView) {
					ItemAdapter.itemLayout = R.layout.raw_item_grid;

					adapter = new ItemAdapter(MainActivity.this, mediaItems,
							false);
					gridView.setVisibility(View.VISIBLE);
					gridView.setAdapter(adapter);

					gridView.setOnItemClickListener(MainActivity.this);
					gridView.setOnItemLongClickListener(MainActivity.this);
					if (shouldAnimate)
						gridView.startAnimation(AnimationUtils.loadAnimation(
								currentActivity, R.anim.activitychange));
				} else {
					ItemAdapter.itemLayout = R.layout.raw_item_list;

					adapter = new ItemAdapter(MainActivity.this, mediaItems,
							false);
					listView.setVisibility(View.VISIBLE);

					listView.setAdapter(adapter);
					listView.setOnItemClickListener(MainActivity.this);
					listView.setOnItemLongClickListener(MainActivity.this);
					if (shouldAnimate)
						listView.startAnimation(AnimationUtils.loadAnimation(
								currentActivity, R.anim.activitychange));
				}

				// The empty-state text hides only when the scan found items.
				if (mediaItems.size() > 0) {
					emptyStateText.setVisibility(View.GONE);
				} else {
					emptyStateText.setVisibility(View.VISIBLE);
					emptyStateText.setText(getResources().getString(R.string.add_files_string));
				}
				super.onPostExecute(v);
			}

		}.execute(new Void[0]);
	}




	/**
	 * Switches the header to edit mode: the status bar is recolored on API 21+, the add button
	 * animates away, and the normal header slides out and hides when its animation ends.
	 * Checkboxes then appear. A negative itemIndex enters the mode with nothing preselected.
	 */
	private void enterSelectionMode(final int itemIndex) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.toolbar_color_selected_dark));
		}else {
			// do nothing
		}
		headerEditLayout.setVisibility(View.VISIBLE);
		Animation scaleDown = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.btn_scaledown_and_go);
		addButton.startAnimation(scaleDown);
		scaleDown = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.btn_scaledown_and_go);
		Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.header_animation);

		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerLayout.setVisibility(View.GONE);
				addButtonContainer.setVisibility(View.GONE);

			}

		});
		headerLayout.startAnimation(animation);
		headerEditLayout.startAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.header_edit_animation));

		adapter.setCheckboxVisibility(View.VISIBLE);
		if (itemIndex >= 0)
			adapter.selectItem(itemIndex);
		adapter.notifyDataSetChanged();
		inSelectionMode = true;

	}

	/**
	 * Reverses enterSelectionMode: the mode flag and the adapter's selection are cleared first,
	 * then the add button and the normal header come back. The edit header hides only when its
	 * exit animation ends.
	 */
	private void exitSelectionMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}else {
			// do nothing
		}
		inSelectionMode = false;

		adapter.setCheckboxVisibility(View.GONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();

		addButtonContainer.setVisibility(View.VISIBLE);
		addButton.startAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.btn_scaleup_and_come));

		Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.rev_header_animation);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerEditLayout.setVisibility(View.GONE);
			}

		});
		headerEditLayout.startAnimation(animation);
		headerLayout.setVisibility(View.VISIBLE);
		headerLayout.startAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.rev_header_edit_animation));
	}

	/**
	 * Inserts at the top an entry with locked unset and a folder type, so clicking it opens the
	 * given path as a folder.
	 */
	public void addIntruderSelfie(String path) {
		mediaItems.add(0, new AppLockItem(path, false, "IntruderSelfie", false,
				AdConfig.typeFolder));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Used by onBackPressed, so the parent folder loads only after the current items finish
	 * animating out.
	 */
	class AnimationEndListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {

			loadItems();

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	/** for the help tip! ***/
	class ShowHintRunnable implements Runnable {

		/**
		 * Runs one second after onCreate, on the main thread.
		 */
		@Override
		public void run() {
			DialogHelper.showForgetPasswordHint(currentActivity,
                    prefsEditor);
		}

	}

	/**
	 * The radio buttons are checked before the listeners are attached, so setting the current
	 * state does not trigger a re-sort. The popup is 150dp wide and drops 10px right of the sort
	 * button, moved up by 50dp.
	 */
	private void showSortPopup() {
		sortPopup = new PopupWindow(this);
		View layout = getLayoutInflater().inflate(R.layout.sort_popup,
                null);

		RadioButton newButton, oldButton, foldersButton, filesButton;
		newButton = (RadioButton) layout.findViewById(R.id.radioNew);
		oldButton = (RadioButton) layout.findViewById(R.id.radioOld);

		foldersButton = (RadioButton) layout.findViewById(R.id.radioFolders);
		filesButton = (RadioButton) layout.findViewById(R.id.radioFiles);
		if (newestFirst) {
			newButton.setChecked(true);
		} else {
			oldButton.setChecked(true);
		}
		if (foldersFirst) {
			foldersButton.setChecked(true);
		} else {
			filesButton.setChecked(true);
		}

		RadioGroup firstRG = (RadioGroup) layout.findViewById(R.id.radioGroup2);
		RadioGroup secondRG = (RadioGroup) layout.findViewById(R.id.radioGroup1);
		secondRG.setOnCheckedChangeListener(sortChangeListener);
		firstRG.setOnCheckedChangeListener(sortChangeListener);

		sortPopup.setContentView(layout);
		sortPopup.setHeight(LayoutParams.WRAP_CONTENT);
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		int offsetY = (int) AppUtils
				.dpToPx(50, this);
		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);

		sortPopup.setWidth((int) AppUtils.dpToPx(150,
                this));

		sortPopup.showAsDropDown(findViewById(R.id.rlSort), 10, 0 - offsetY);

	}

	RadioGroup.OnCheckedChangeListener sortChangeListener = new SortChangeListener();

	/**
	 * Re-sorts the items already loaded, without rescanning the folder. The list is split into
	 * files and folders, keeping the current order.
	 */
	class SortChangeListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radioFiles:
				foldersFirst = false;
				break;
			case R.id.radioFolders:
				foldersFirst = true;
				break;
			case R.id.radioNew:
				newestFirst = true;
				break;
			case R.id.radioOld:
				newestFirst = false;
				break;
			}
			ArrayList<AppLockItem> folders = new ArrayList<AppLockItem>();
			ArrayList<AppLockItem> files = new ArrayList<AppLockItem>();
			// extract the files to be sorted...

			for (AppLockItem ai : mediaItems) {
				if (ai.locked) {
					files.add(ai);
				} else {
					folders.add(ai);
				}
			}

			// A change between newest and oldest reverses both groups, which flips the order: [A,
			// B, C] becomes [C, B, A]. A change between folders and files keeps each group's order
			// and only swaps which group comes first.
			if ((checkedId == R.id.radioNew || checkedId == R.id.radioOld)) {

				if (!folders.isEmpty())
					Collections.reverse(folders);

				if (!files.isEmpty())
					Collections.reverse(files);
			}

			mediaItems.clear();

			if (foldersFirst) {
				mediaItems.addAll(folders);
				mediaItems.addAll(files);
			} else {
				mediaItems.addAll(files);
				mediaItems.addAll(folders);
			}

			// reload the list...
			if (isGridView) {
				gridView.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in));
			} else {
				listView.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in));
			}
			adapter.notifyDataSetChanged();
			// The new order is saved, so the next scanFolder uses the same flags.
			prefsEditor.putBoolean("isNewFirst", newestFirst);
			prefsEditor.putBoolean("foldersFirst", foldersFirst);
			prefsEditor.commit();

			sortPopup.dismiss();
		}
	}

	private InterstitialAd preloadedAd;
	private AdsUtils adsUtils;

	/**
	 * The banner container becomes visible only once an ad has loaded. onResume hides it again
	 * when ads are turned off.
	 */
	class BannerAdListener extends AdListener {

		@Override
		public void onAdLoaded() {
			adContainer.setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}

	}

}
