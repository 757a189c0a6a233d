/*
 * Drives the calculator screen end to end: first-start password setup, key sequences that open the
 * vault menu or the app-lock list, plain arithmetic, the display colour picker, and password
 * recovery by security answer and by mail. The static helpers press keypad buttons by mapping
 * operator characters to fixed ids and digits to resources named "char" plus the digit. They also
 * fill fields and return the latest toast, and read started activities from the shadow
 * application. app is static so these helpers can resolve resources. calc() clears the
 * started-activity queue before building each calculator, so nextName sees only what that
 * calculator's keys start. The mail step sends through a local stub HTTP server that writes each
 * message into a temporary folder.
 */
package com.cyneto.hide_photo_videos_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import calculator.applock.ListApplicationActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CalculatorFlowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static Application app;
    SharedPreferences prefs;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void type(Activity a, String keys) {
        for (char c : keys.toCharArray()) {
            // The index into "+-x/=C." picks the matching button id. -1 means a digit, which is
            // looked up by name: '7' becomes the id resource "char7".
            int i = "+-x/=C.".indexOf(c);
            a.findViewById(i >= 0 ? new int[]{R.id.plus_btn, R.id.minus_btn, R.id.multiply_btn, R.id.divide_btn,
                    R.id.equal_btn, R.id.reset_btn, R.id.point_btn}[i] : id("char" + c, "id")).performClick();
        }
    }

    /**
     * getIdentifier returns 0 when no resource with that name and type exists.
     */
    static int id(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the texts into the fields, presses the button and returns the toast. */
    static String submit(Activity a, int[] fields, String[] texts, int button) {
        // Fields and texts are paired by index, so texts may be longer. The bad rows below carry
        // their expected message name as a fourth element, which is ignored here.
        for (int i = 0; i < fields.length; i++) ((EditText) a.findViewById(fields[i])).setText(texts[i]);
        a.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static void idle() {
        // Three seconds of looper time lets delayed UI work, such as closing the colour dialog,
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    static String nextName() {
        Intent i = next();
        return i == null ? null : i.getComponent().getClassName();
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    CalculatorActivity calc() {
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(CalculatorActivity.class).setup().get();
    }

    @Test
    public void firstStartSetsPasswordThenKeysOpenVaultAndAppLock() {
        CalculatorActivity calc = calc();
        // On first start the calculator asks for a password through startActivityForResult.
        Intent ask = shadowOf(calc).getNextStartedActivityForResult().intent;
        StartSetPasswordActivity sp = open(StartSetPasswordActivity.class, ask);
        int[] f = {R.id.etPassword, R.id.etConfirmPassword, R.id.etAnswer};
        // Each row is password, confirmation, answer, then the name of the string resource the
        // toast must show. A single space counts as an empty answer.
        String[][] bad = {{"", "", "Rex", "enter_a_password"}, {"1234", "1243", "Rex", "passwords_do_not_match"},
                {"1234", "1234", " ", "enter_security_answer"}};
        for (String[] b : bad) {
            assertEquals(app.getString(id(b[3], "string")), submit(sp, f, b, R.id.btnSave));
            assertFalse(sp.isFinishing());
        }
        submit(sp, f, new String[]{"1234", "1234", "Rex"}, R.id.btnSave);
        assertEquals(Activity.RESULT_OK, shadowOf(sp).getResultCode());
        assertEquals("Rex", prefs.getString("seq_answer", null));
        assertNotNull(prefs.getString("seq_question", null));
        // The setup screen's own result intent is passed back. After that, isFirstTime is false
        // and the Videos folder exists.
        shadowOf(calc).receiveResult(ask, Activity.RESULT_OK, shadowOf(sp).getResultIntent());
        assertFalse(prefs.getBoolean("isFirstTime", true));
        assertTrue(new File(app.getFilesDir(), "locker1762/Videos").isDirectory());
        shadowOf(app).clearNextStartedActivities();
        // The sequence "4321" is expected to open the app-lock list, and the stored password
        // "1234" opens MainMenu.
        type(calc, "4321");
        assertEquals(ListApplicationActivity.class.getName(), nextName());

        type(calc(), "1234");
        assertEquals(MainMenu.class.getName(), nextName());

        // With needEqual on, the password alone starts nothing until "=" is pressed.
        prefs.edit().putBoolean("needEqual", true).commit();
        CalculatorActivity c3 = calc();
        type(c3, "1234");
        assertNull(next());
        type(c3, "=");
        assertEquals(MainMenu.class.getName(), nextName());

        // Setting isFirstTime again makes a new calculator ask for the password. Cancelling that
        // request closes it.
        prefs.edit().putBoolean("isFirstTime", true).commit();
        CalculatorActivity c4 = calc();
        shadowOf(c4).receiveResult(shadowOf(c4).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(c4.isFinishing());
    }

    @Test
    public void keysCalculateAndColourPickerRecoloursDisplay() {
        // isFirstTime false skips the first-start password request.
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", "7777").commit();
        CalculatorActivity calc = calc();
        type(calc, "12+3=");
        assertEquals("15", text(calc, R.id.ans_edittext));
        // "9-4x3=" gives 15, so operators apply in typing order: (9 - 4) × 3 = 15 rather than 9 -
        // 12.
        type(calc, "C9-4x3=");
        assertEquals("15", text(calc, R.id.ans_edittext));
        // After "=", ".5" starts a new number, so .5 + 1 gives "1.5".
        type(calc, ".5+1=");
        assertEquals("1.5", text(calc, R.id.ans_edittext));
        type(calc, "C");
        assertEquals("0", text(calc, R.id.ans_edittext));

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
        // AsyncTask work runs on the calling thread, so the mail request finishes inside the
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // mpass and password differ, so each reset mode shows which value it reveals: the path
        // from the calculator shows mpass, and isFromReset shows password.
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", "2580").putString("password", "5678")
                .putString("seq_question", "Pet?").putString("seq_answer", "Rex").commit();
        // Typing "11223344=" on the calculator is expected to open ResetActivity.
        type(calc(), "11223344=");
        ResetActivity r = open(ResetActivity.class, next());
        assertEquals("Pet?", text(r, R.id.tvQuestion));
        int[] f = {R.id.etAnswer};
        assertEquals(app.getString(R.string.wrong_answer), submit(r, f, new String[]{"Max"}, R.id.btnCheck));
        assertEquals(View.GONE, r.findViewById(R.id.tvPassword).getVisibility());
        submit(r, f, new String[]{"Rex"}, R.id.btnCheck);
        assertEquals(View.VISIBLE, r.findViewById(R.id.tvPassword).getVisibility());
        assertTrue(text(r, R.id.tvPassword).endsWith("2580"));
        // With no regEmail stored, Send Mail shows this toast.
        assertEquals(app.getString(R.string.you_did_not_set_any_emailId_to_recover_password),
                submit(r, f, new String[]{""}, R.id.btnSendMail));

        File outbox = tmp.newFolder("outbox");
        // Port 0 lets the system pick a free port. serverHost is then pointed at it.
        HttpServer server = StubServer.start(0, outbox, tmp.newFolder("bg"));
        try {
            prefs.edit().putString("serverHost", "127.0.0.1:" + server.getAddress().getPort())
                    .putString("regEmail", "me@example.com").commit();
            r.findViewById(R.id.btnSendMail).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("me@example.com", ((TextView) d.findViewById(R.id.tvmailid)).getText().toString());
            // Confirming the dialog must write exactly one message to the outbox, addressed to
            // regEmail and containing mpass.
            d.findViewById(R.id.button1).performClick();
            idle();
            File[] mails = outbox.listFiles();
            assertEquals(1, mails.length);
            String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
            assertTrue(mail.contains("To: me@example.com") && mail.contains("2580"));
            assertEquals("Password sent to me@example.com", ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is stopped even when an assertion above fails.
            server.stop(0);
        }

        ResetActivity lock = open(ResetActivity.class, new Intent(app, ResetActivity.class).putExtra("isFromReset", true));
        submit(lock, f, new String[]{"Rex"}, R.id.btnCheck);
        assertTrue(text(lock, R.id.tvPassword).endsWith("5678"));
    }
}
