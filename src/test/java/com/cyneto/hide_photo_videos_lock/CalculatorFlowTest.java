package com.cyneto.hide_photo_videos_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import calculator.applock.ListApplicationActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CalculatorFlowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    static void type(Activity a, String keys) {
        for (char c : keys.toCharArray()) {
            int i = "+-x/=C".indexOf(c);
            int id = i >= 0 ? new int[]{R.id.plus_btn, R.id.minus_btn, R.id.multiply_btn, R.id.divide_btn,
                    R.id.equal_btn, R.id.reset_btn}[i] : a.getResources().getIdentifier("char" + c, "id", a.getPackageName());
            a.findViewById(id).performClick();
        }
    }

    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    String next() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    String display(Activity a) {
        return ((EditText) a.findViewById(R.id.ans_edittext)).getText().toString();
    }

    CalculatorActivity calc() {
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(CalculatorActivity.class).setup().get();
    }

    @Test
    public void firstStartSetsPasswordThenKeysOpenVaultAndAppLock() {
        CalculatorActivity calc = calc();
        Intent ask = shadowOf(calc).getNextStartedActivityForResult().intent;
        assertEquals(StartSetPasswordActivity.class.getName(), ask.getComponent().getClassName());
        StartSetPasswordActivity sp = Robolectric.buildActivity(StartSetPasswordActivity.class, ask).setup().get();
        String[][] bad = {{"", "", "Rex", "enter_a_password"}, {"1234", "1243", "Rex", "passwords_do_not_match"},
                {"1234", "1234", " ", "enter_security_answer"}};
        for (String[] b : bad) {
            set(sp, R.id.etPassword, b[0]);
            set(sp, R.id.etConfirmPassword, b[1]);
            set(sp, R.id.etAnswer, b[2]);
            sp.findViewById(R.id.btnSave).performClick();
            assertEquals(sp.getString(sp.getResources().getIdentifier(b[3], "string", sp.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(sp.isFinishing());
        }
        set(sp, R.id.etAnswer, "Rex");
        sp.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sp).getResultCode());
        assertEquals("Rex", prefs.getString("seq_answer", null));
        assertNotNull(prefs.getString("seq_question", null));
        shadowOf(calc).receiveResult(ask, Activity.RESULT_OK, shadowOf(sp).getResultIntent());
        assertFalse(prefs.getBoolean("isFirstTime", true));
        assertTrue(new File(app.getFilesDir(), "locker1762/Videos").isDirectory());
        shadowOf(app).clearNextStartedActivities();
        type(calc, "4321");
        assertEquals(ListApplicationActivity.class.getName(), next());

        type(calc(), "1234");
        assertEquals(MainMenu.class.getName(), next());

        prefs.edit().putBoolean("needEqual", true).commit();
        CalculatorActivity c3 = calc();
        type(c3, "1234");
        assertNull(next());
        type(c3, "=");
        assertEquals(MainMenu.class.getName(), next());

        prefs.edit().putBoolean("isFirstTime", true).commit();
        CalculatorActivity c4 = calc();
        shadowOf(c4).receiveResult(shadowOf(c4).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(c4.isFinishing());
    }

    @Test
    public void keysCalculateAndColourPickerRecoloursDisplay() {
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", "7777").commit();
        CalculatorActivity calc = calc();
        type(calc, "12+3=");
        assertEquals("15", display(calc));
        type(calc, "C9-4x3=");
        assertEquals("15", display(calc));
        type(calc, "C");
        assertEquals("0", display(calc));

        calc.findViewById(R.id.rlColor).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((GridView) d.findViewById(R.id.gvColorList)).performItemClick(null, 2, 2);
        idle();
        assertFalse(d.isShowing());
        assertEquals(0xff4caf50, prefs.getInt("CalcColor", 0));
        assertEquals(0xff4caf50, ((ColorDrawable) calc.findViewById(R.id.rlAnswer).getBackground()).getColor());
    }

    @Test
    public void resetShowsPasswordForRightAnswerAndMailsIt() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", "2580").putString("password", "5678")
                .putString("seq_question", "Pet?").putString("seq_answer", "Rex").commit();
        CalculatorActivity calc = calc();
        type(calc, "11223344=");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), i.getComponent().getClassName());
        ResetActivity r = Robolectric.buildActivity(ResetActivity.class, i).setup().get();
        assertEquals("Pet?", ((TextView) r.findViewById(R.id.tvQuestion)).getText().toString());
        TextView shown = (TextView) r.findViewById(R.id.tvPassword);
        set(r, R.id.etAnswer, "Max");
        r.findViewById(R.id.btnCheck).performClick();
        assertEquals(r.getString(R.string.wrong_answer), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown.getVisibility());
        set(r, R.id.etAnswer, "Rex");
        r.findViewById(R.id.btnCheck).performClick();
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(shown.getText().toString().endsWith("2580"));

        r.findViewById(R.id.btnSendMail).performClick();
        assertEquals(r.getString(R.string.you_did_not_set_any_emailId_to_recover_password), ShadowToast.getTextOfLatestToast());

        File outbox = tmp.newFolder("outbox");
        HttpServer server = StubServer.start(0, outbox, tmp.newFolder("bg"));
        try {
            prefs.edit().putString("serverHost", "127.0.0.1:" + server.getAddress().getPort())
                    .putString("regEmail", "me@example.com").commit();
            r.findViewById(R.id.btnSendMail).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("me@example.com", ((TextView) d.findViewById(R.id.tvmailid)).getText().toString());
            d.findViewById(R.id.button1).performClick();
            idle();
            File[] mails = outbox.listFiles();
            assertEquals(1, mails.length);
            String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
            assertTrue(mail.contains("To: me@example.com") && mail.contains("2580"));
            assertEquals("Password sent to me@example.com", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }

        ResetActivity lock = Robolectric.buildActivity(ResetActivity.class,
                new Intent(app, ResetActivity.class).putExtra("isFromReset", true)).setup().get();
        set(lock, R.id.etAnswer, "Rex");
        lock.findViewById(R.id.btnCheck).performClick();
        assertTrue(((TextView) lock.findViewById(R.id.tvPassword)).getText().toString().endsWith("5678"));
    }
}
