package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyneto.hide_photo_videos_lock.CropBgActivity;
import com.cyneto.hide_photo_videos_lock.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import background.BackgroundItem;
import stubserver.StubServer;

/** Job 13: lock backgrounds, bundled, remote (stand-in server) and cropped from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class LockBackgroundsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context context;
    HttpServer server;
    File lockBg;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        lockBg = new File(context.getFilesDir(), "lock_bg.jpg");
        // Background work runs at once, so each step is done when the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    void serverHost(int port) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverHost", "127.0.0.1:" + port).commit();
    }

    static File image(File file, int w, int h) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    BackGroundsActivity open(boolean fromLock) {
        BackGroundsActivity a = Robolectric.buildActivity(BackGroundsActivity.class,
                new Intent(context, BackGroundsActivity.class).putExtra("fromLock", fromLock)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void click(BackGroundsActivity a, int position) {
        GridView grid = (GridView) a.findViewById(R.id.gridView1);
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledBackgroundIsWrittenAsLockBackground() {
        serverHost(closedPort());
        BackGroundsActivity a = open(true);
        assertEquals(View.GONE, a.findViewById(R.id.rlBtnGallery).getVisibility());
        assertTrue(a.backgrounds.get(0).path.endsWith("/bg/wallpaper1.jpg"));
        click(a, 0);
        assertTrue(lockBg.length() > 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void remoteBackgroundsLoadCopyAndApply_failedCopyStaysRemote() throws Exception {
        File bgs = tmp.newFolder("backgrounds");
        File category = new File(bgs, "applock");
        category.mkdirs();
        image(new File(category, "blue.png"), 40, 60);
        image(new File(category, "green.png"), 40, 60);
        server = StubServer.start(0, tmp.newFolder("outbox"), bgs);
        serverHost(server.getAddress().getPort());

        BackGroundsActivity a = open(false);
        assertEquals(3, a.backgrounds.size());
        BackgroundItem blue = a.backgrounds.get(1);
        assertFalse(blue.local);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/backgrounds/applock/";
        assertEquals(base + "blue.png", blue.remoteSource);
        assertEquals(base + "green.png", a.backgrounds.get(2).path);
        GridView grid = (GridView) a.findViewById(R.id.gridView1);
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ivDownload).getVisibility());

        click(a, 1);
        File copied = new File(context.getFilesDir(), "BackGround/blue.png");
        assertTrue(copied.length() > 0);
        assertTrue(blue.local);
        assertEquals(copied.getAbsolutePath(), blue.path);
        assertEquals(context.getString(R.string.select_again_to_apply_background), ShadowToast.getTextOfLatestToast());
        assertFalse(lockBg.exists());

        new File(category, "green.png").delete();
        click(a, 2);
        assertFalse(a.backgrounds.get(2).local);
        assertFalse(new File(context.getFilesDir(), "BackGround/green.png").exists());

        click(a, 1);
        assertTrue(lockBg.length() > 0);
        assertTrue(a.isFinishing());

        // The copied file is listed as local next time, and not offered again as remote.
        BackGroundsActivity again = open(false);
        assertEquals(2, again.backgrounds.size());
        assertEquals(copied.getAbsolutePath(), again.backgrounds.get(1).path);
    }

    @Test
    public void unreachableServerLeavesTheBundledBackgrounds() throws Exception {
        serverHost(closedPort());
        BackGroundsActivity a = open(false);
        assertEquals(1, a.backgrounds.size());
        assertTrue(a.backgrounds.get(0).local);
    }

    @Test
    public void galleryImageIsCroppedToTheChosenPart() throws Exception {
        serverHost(closedPort());
        BackGroundsActivity a = open(false);
        a.findViewById(R.id.rlBtnGallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = image(tmp.newFile("picked.png"), 1200, 800);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(CropBgActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked.getPath(), crop.getStringExtra("path"));

        CropBgActivity c = Robolectric.buildActivity(CropBgActivity.class, crop).setup().get();
        View frame = ((ViewGroup) c.findViewById(R.id.cropFrame)).getChildAt(0);
        // The frame starts in the middle; dragging right moves it to the right edge.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5000, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5000, 10, 0));
        c.findViewById(R.id.btnDone).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(lockBg.length() > 0);

        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(context.getString(R.string.lock_background_has_been_set), ShadowToast.getTextOfLatestToast());
    }

    static int closedPort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
