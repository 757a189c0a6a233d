/*
 * Lets a user who forgot the password either see it after answering the stored security question
 * or pass it, with the stored recovery address, to DialogHelper. onCreate picks which stored
 * password applies from the launching intent, shows the stored question and sends both button
 * clicks to onClick, which tells them apart by view id. Every value is read from the default
 * SharedPreferences that StartSetPasswordActivity and SetEmailActivity write.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Password recovery: the right security answer shows the password; the mail button sends it to the
 * recovery e-mail. Opened with "isFromReset" (the lock screen) it recovers the app-lock "password",
 * otherwise the vault's "mpass".
 */
public class ResetActivity extends Activity implements View.OnClickListener {
    /**
     * Set to each new instance in onCreate.
     */
    public static ResetActivity instance;
    SharedPreferences prefs;
    EditText answerEdit;
    TextView passwordText;
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Chosen once at creation; the answer check and the mail button both use this same value.
        password = getIntent().getBooleanExtra("isFromReset", false) ? prefs.getString("password", "176")
                : prefs.getString("mpass", "0000");
        ((TextView) findViewById(R.id.tvQuestion)).setText(prefs.getString("seq_question", "Doesn't save any question yet."));
        answerEdit = (EditText) findViewById(R.id.etAnswer);
        passwordText = (TextView) findViewById(R.id.tvPassword);
        findViewById(R.id.btnCheck).setOnClickListener(this);
        findViewById(R.id.btnSendMail).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCheck) {
            // The typed answer is trimmed, as StartSetPasswordActivity trims it before storing. If
            // no answer was ever stored, the preference is null, equals returns false and every
            // answer is rejected.
            if (answerEdit.getText().toString().trim().equals(prefs.getString("seq_answer", null))) {
                passwordText.setText(getString(R.string.your_password_is) + " " + password);
                passwordText.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, getString(R.string.wrong_answer), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any click other than btnCheck lands here, and of the two listeners set in onCreate
            // that can only be btnSendMail.
            String email = prefs.getString("regEmail", null);
            if (email == null) {
                Toast.makeText(this, getString(R.string.you_did_not_set_any_emailId_to_recover_password), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The password is URL-encoded before it is handed over. UTF-8 is always supported,
                // so the catch is not reached in practice.
                DialogHelper.showSetPasswordDialog(this, email, URLEncoder.encode(password, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
