/*
 * Exercises MainActivity's vault browser over a folder tree built in setUp, with a root folder
 * holding Pictures (three copies of one PNG), Videos and Files. A test opens a folder by setting
 * AdConfig.currentFolder and building MainActivity. It then drives list clicks, long-press
 * selection and the restore, delete and move actions, checking both the file system and the static
 * MainActivity.mediaItems list the screen fills. Background tasks run inline, and each idle
 * advances the main looper one second so posted and briefly delayed work completes. Viewer,
 * player, note and move screens are built from the intents MainActivity started.
 */
package com.cyneto.hide_photo_videos_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.*;

import com.gallery.config.AdConfig;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * Decoded once and written as each picture, so the viewer has a decodable image and its
     * drawable is non-null.
     */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);
    File root, pics, videos, notes;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // interval 3 sets the slideshow step timed in opensImageWithSlideshow; prefs are written
        // before any activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("showHinttNew", false).putInt("interval", 3).commit();
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locker1762");
        pics = new File(root, "Pictures");
        videos = new File(root, "Videos");
        notes = new File(root, "Files");
        for (String n : new String[]{"a.png", "b.png", "c.png"})
            FileUtils.writeByteArrayToFile(new File(pics, n), PNG);
        FileUtils.writeStringToFile(new File(videos, "v.mp4"), "video", "UTF-8");
        FileUtils.writeStringToFile(new File(notes, "n.txt"), "hello", "UTF-8");
        AdConfig.currentFolder = root.getPath();
    }

    private void open(File folder) {
        // MainActivity lists the folder named by AdConfig.currentFolder when it is set up, so the
        // static must be set first.
        AdConfig.currentFolder = folder.getPath();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Idling for a second, not just draining the queue, also runs posts delayed within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.listView1);
    }

    /**
     * mediaItems entries hold the file or folder name in packageName; returns -1 when the name
     * isn't listed.
     */
    private int indexOf(String name) {
        for (int i = 0; i < MainActivity.mediaItems.size(); i++)
            if (MainActivity.mediaItems.get(i).packageName.equals(name)) return i;
        return -1;
    }

    private void click(String name) {
        // Uses the mediaItems index as the list position, which relies on the adapter showing
        // items in that list's order.
        int i = indexOf(name);
        list().performItemClick(null, i, i);
        idle();
    }

    // Long press on the first name, tick the second by its check box.
    private void select(String first, String second) {
        // The long press enters selection mode with the first item ticked; the second is ticked
        // through the check box of a freshly built cell, and ticking the same item again clears
        // it.
        ListView lv = list();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, indexOf(first), 0);
        if (second != null)
            lv.getAdapter().getView(indexOf(second), null, lv).findViewById(R.id.cb_select).performClick();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void browseIntoFolderAndBackAndSwitchToGrid() {
        open(root);
        // The root holds the three folders Pictures, Videos and Files.
        assertEquals(3, list().getAdapter().getCount());
        click("Pictures");
        assertEquals(pics.getPath(), AdConfig.currentFolder);
        assertEquals(3, list().getAdapter().getCount());
        assertNotEquals(-1, indexOf("b.png"));

        // Grid style hides the list, shows a grid with the same entries and stores isGrid in
        // prefs.
        main.findViewById(R.id.grid_style).performClick();
        GridView grid = (GridView) main.findViewById(R.id.gridView1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isGrid", false));

        // Back inside a subfolder goes up to the root rather than leaving; only back at the root
        // finishes the screen.
        main.onBackPressed();
        idle();
        assertEquals(root.getPath(), AdConfig.currentFolder);
        assertEquals(3, grid.getAdapter().getCount());
        assertNotEquals(-1, indexOf("Videos"));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void opensImageWithSlideshow() {
        open(pics);
        String[] shown = new String[3];
        // Records the shown order, since the test doesn't fix how the listing sorts names.
        for (int i = 0; i < 3; i++) shown[i] = MainActivity.mediaItems.get(i).packageName;
        click(shown[0]);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(shown[0], intent.getStringExtra("name"));
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
        assertTrue(text(viewer, R.id.tv_name).startsWith(shown[0]));
        assertNotNull(((ImageView) viewer.findViewById(R.id.iv_image)).getDrawable());
        viewer.findViewById(R.id.btn_next).performClick();
        assertTrue(text(viewer, R.id.tv_name).startsWith(shown[1]));
        // The slideshow steps every "interval" (3) seconds.
        viewer.findViewById(R.id.btn_slideshow).performClick();
        // With a 3-second interval, the slide is unchanged after 2 seconds and has moved on to the
        // third name after one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(viewer, R.id.tv_name).startsWith(shown[1]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(viewer, R.id.tv_name).startsWith(shown[2]));
    }

    @Test
    public void opensVideoAndNote() throws Exception {
        open(videos);
        click("v.mp4");
        Intent intent = shadowOf(main).getNextStartedActivity();
        String path = new File(videos, "v.mp4").getPath();
        assertEquals(path, intent.getStringExtra("videoPath"));
        VideoViewNEWActivity player = Robolectric.buildActivity(VideoViewNEWActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(path, video.getVideoPath());
        // The player starts playing at once; the play/pause button then pauses it.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        player.findViewById(R.id.btn_play_pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        open(notes);
        click("n.txt");
        // Notes open for a result, unlike images and videos, so the list can hear that a note was
        // saved.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ViewNoteActivity.class.getName(), started.intent.getComponent().getClassName());
        ViewNoteActivity note = Robolectric.buildActivity(ViewNoteActivity.class, started.intent).setup().get();
        EditText edit = (EditText) note.findViewById(R.id.et_note);
        assertEquals("hello", edit.getText().toString());
        edit.setText("changed");
        note.findViewById(R.id.btn_save).performClick();
        assertEquals("changed", FileUtils.readFileToString(new File(notes, "n.txt"), "UTF-8"));
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertTrue(note.isFinishing());
    }

    @Test
    public void restoresOneToDefaultFolderThenTwoSelectedToChosenFolder() {
        open(pics);
        // On a fresh start no restore folder is set: one item goes to the default folder.
        AdConfig.restoreFolder = null;
        // With restoreFolder null, the item goes to a folder named after the app under external
        // storage and leaves the list.
        main.restoreItemAt(indexOf("c.png"));
        idle();
        File def = new File(android.os.Environment.getExternalStorageDirectory(), main.getString(R.string.app_name));
        assertTrue(new File(def, "c.png").exists());
        assertEquals(-1, indexOf("c.png"));

        select("a.png", "b.png");
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "restored");
        // Set before the restore dialog opens; picking its first row restores into this folder,
        // which didn't exist beforehand.
        AdConfig.restoreFolder = out.getPath();
        main.findViewById(R.id.rlRestore).performClick();
        ListView dirs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        dirs.performItemClick(null, 0, 0);
        idle();
        assertTrue(new File(out, "a.png").exists() && new File(out, "b.png").exists());
        assertFalse(new File(pics, "a.png").exists() || new File(pics, "b.png").exists());
        // c was already gone, so the list is now empty, and a finished restore also leaves
        // selection mode.
        assertEquals(0, list().getAdapter().getCount());
        assertFalse(main.inSelectionMode);
    }

    @Test
    public void deletesTwoSelected() {
        open(pics);
        select("a.png", "c.png");
        main.findViewById(R.id.rlDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        // A layout pass before the task has ended finds the list as its adapter was last told.
        ListView lv = list();
        // Growing the bottom by one pixel changes the bounds, so the list really lays out again
        // while the delete is still pending.
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() + 1);
        idle();
        // Only the unselected b.png is left, on disk and in the list.
        assertArrayEquals(new String[]{"b.png"}, pics.list());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void movesTwoToNewFolderNotToSameFolder() {
        open(pics);
        select("b.png", "c.png");
        main.findViewById(R.id.rlMove).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_MOVE_FILES, started.requestCode);
        assertEquals(2, started.intent.getStringArrayListExtra("filePaths").size());
        MoveFileActivity move = Robolectric.buildActivity(MoveFileActivity.class, started.intent).setup().get();
        ListView folders = (ListView) move.findViewById(R.id.lv_folders);
        // The three folders under the root are offered, Pictures among them.
        assertEquals(3, folders.getAdapter().getCount());

        // paths holds the offered folders in row order, so its index is the row to click.
        int same = move.paths.indexOf(pics.getPath());
        folders.performItemClick(null, same, same);
        // Choosing the folder the files are already in is refused: toast, screen stays open,
        // nothing moved.
        assertEquals(move.getString(R.string.vault_same_folder), ShadowToast.getTextOfLatestToast());
        assertFalse(move.isFinishing());
        assertEquals(3, pics.list().length);

        move.findViewById(R.id.btn_new_folder).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new folder shows as a fourth row without reopening the screen.
        assertEquals(4, folders.getAdapter().getCount());
        int trip = move.paths.indexOf(new File(root, "Trip").getPath());
        folders.performItemClick(null, trip, trip);
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        assertTrue(new File(root, "Trip/b.png").exists() && new File(root, "Trip/c.png").exists());
        assertArrayEquals(new String[]{"a.png"}, pics.list());

        // The result is handed back by hand; MainActivity then reloads to the one picture left and
        // leaves selection mode.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, list().getAdapter().getCount());
        assertFalse(main.inSelectionMode);
    }

    @Test
    public void nothingSelectedIsRefused() {
        open(pics);
        select("a.png", "a.png"); // the tick clears the long-pressed item again
        // Selection mode stays on even though nothing is ticked.
        assertTrue(main.inSelectionMode);
        main.findViewById(R.id.rlMove).performClick();
        idle();
        assertEquals("Select atleast one item", ShadowToast.getTextOfLatestToast());
        // The refused move starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.rlRestore).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs)).performItemClick(null, 0, 0);
        assertEquals("No items selected to restore", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.rlDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        idle();
        assertEquals("No items selected to delete", ShadowToast.getTextOfLatestToast());
        // The refused delete leaves all three pictures on disk.
        assertEquals(3, pics.list().length);
    }

    @Test
    public void faceDownLeavesVaultForHome() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("faceDown", true).putInt("selectedPos", MainActivity.ACTION_GO_HOME).commit();
        android.hardware.Sensor acc = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE));
        sensors.addSensor(acc);
        open(root);
        // z at +9.6, facing up, starts nothing; only the -9.6 reading, facing down, starts the
        // home screen.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.6f}).build());
        assertNull(shadowOf(main).getNextStartedActivity());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, -9.6f}).build());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
