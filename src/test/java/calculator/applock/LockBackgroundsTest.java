/*
 * Tests the lock-background chooser: the bundled wallpaper, remote images served by a local
 * StubServer, and a gallery image cropped by CropBgActivity. Every test starts with serverHost
 * pointing at a port nobody listens on. Remote loading therefore fails unless a test starts the
 * server and repoints the preference. Background tasks run inline and each step idles the main
 * looper, so results are final before the assertions.
 */
package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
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

/** Lock backgrounds, bundled, remote (stand-in server) and cropped from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class LockBackgroundsTest {
    /**
     * Holds the served backgrounds folder, the server outbox and the picked gallery image; JUnit
     * deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context context;
    HttpServer server;
    File lockBg;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The file a chosen background is written to. Tests use its length or absence to tell
        // whether one was applied.
        lockBg = new File(context.getFilesDir(), "lock_bg.jpg");
        // Background work runs at once, so each step is done when the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int closedPort;
        // Port 0 picks a free port, and closing the socket at once leaves that port with no
        // listener.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        serverHost(closedPort);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    void serverHost(int port) {
        // Written with commit so the value is stored before the next activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverHost", "127.0.0.1:" + port).commit();
    }

    static File image(File file, Bitmap bitmap) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    BackGroundsActivity open(boolean fromLock) {
        BackGroundsActivity a = Robolectric.buildActivity(BackGroundsActivity.class,
                new Intent(context, BackGroundsActivity.class).putExtra("fromLock", fromLock)).setup().get();
        // Lets the list loading posted during setup finish.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * No row view is passed; the click carries only the position, used as the id as well.
     */
    static void click(BackGroundsActivity a, int position) {
        ((GridView) a.findViewById(R.id.gridView1)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledBackgroundIsWritten_unreachableServerLeavesOnlyIt() {
        BackGroundsActivity a = open(true);
        // With the server unreachable, only the bundled wallpaper1 is listed.
        assertEquals(1, a.backgrounds.size());
        assertTrue(a.backgrounds.get(0).path.endsWith("/bg/wallpaper1.jpg"));
        click(a, 0);
        // Choosing a bundled background applies it at once and finishes with RESULT_OK.
        assertTrue(lockBg.length() > 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void remoteBackgroundsLoadCopyAndApply_failedCopyStaysRemote() throws Exception {
        File bgs = tmp.newFolder("backgrounds");
        File category = new File(bgs, "applock");
        category.mkdirs();
        image(new File(category, "blue.png"), Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
        image(new File(category, "green.png"), Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
        // The server serves the bgs folder, so applock/blue.png appears under
        // /backgrounds/applock/.
        server = StubServer.start(0, tmp.newFolder("outbox"), bgs);
        serverHost(server.getAddress().getPort());

        BackGroundsActivity a = open(false);
        // Three items: the bundled wallpaper at 0, then blue and green from the server.
        assertEquals(3, a.backgrounds.size());
        BackgroundItem blue = a.backgrounds.get(1);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/backgrounds/applock/";
        assertEquals(base + "blue.png", blue.remoteSource);

        // A first click on a remote item only copies it into BackGround and turns the item local;
        // nothing is applied yet.
        click(a, 1);
        File copied = new File(context.getFilesDir(), "BackGround/blue.png");
        assertTrue(copied.length() > 0);
        assertTrue(blue.local);
        assertEquals(copied.getAbsolutePath(), blue.path);
        assertEquals(context.getString(R.string.select_again_to_apply_background), ShadowToast.getTextOfLatestToast());
        assertFalse(lockBg.exists());

        // Removing green from the server makes its copy fail, and the item stays remote with no
        // file left behind.
        new File(category, "green.png").delete();
        click(a, 2);
        assertFalse(a.backgrounds.get(2).local);
        assertFalse(new File(context.getFilesDir(), "BackGround/green.png").exists());

        // Clicking the now-local blue applies it and ends the chooser.
        click(a, 1);
        assertTrue(lockBg.length() > 0);
        assertTrue(a.isFinishing());

        // The copied file is listed as local next time, and not offered again as remote.
        BackGroundsActivity again = open(false);
        // Green is gone from the server, so only the bundled item and the local blue copy remain.
        assertEquals(2, again.backgrounds.size());
        assertEquals(copied.getAbsolutePath(), again.backgrounds.get(1).path);
    }

    @Test
    public void galleryImageIsCroppedToTheChosenPart() throws Exception {
        BackGroundsActivity a = open(false);
        a.findViewById(R.id.rlBtnGallery).performClick();
        // The gallery button starts a pick; the result fed back below names the test image by file
        // Uri.
        Intent pick = shadowOf(a).getNextStartedActivity();
        // Red on the left two thirds, blue on the right third.
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // Columns 200 to 299 are blue: the right 100 of the 300 pixels.
        for (int x = 200; x < 300; x++)
            for (int y = 0; y < 200; y++) source.setPixel(x, y, Color.BLUE);
        File picked = image(tmp.newFile("picked.png"), source);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(CropBgActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked.getPath(), crop.getStringExtra("path"));

        CropBgActivity c = Robolectric.buildActivity(CropBgActivity.class, crop).setup().get();
        View frame = ((ViewGroup) c.findViewById(R.id.cropFrame)).getChildAt(0);
        // The frame starts in the middle (red); dragging it right to the edge keeps the blue part.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A move to x = 5000 is far beyond the view, so the drag relies on the frame being held
        // inside the image.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 10, 0));
        c.findViewById(R.id.btnDone).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        Bitmap kept = BitmapFactory.decodeFile(lockBg.getPath());
        // The centre of the kept image falls in the blue third only if the frame ended at the
        // right edge.
        int middle = kept.getPixel(kept.getWidth() / 2, kept.getHeight() / 2);
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 50);

        // The cropper's RESULT_OK, fed back to the chooser, finishes the chooser too.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }
}
