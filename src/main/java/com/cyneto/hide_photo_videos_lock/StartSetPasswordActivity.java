/*
 * Takes the first vault password ("mpass"), a question picked from the spinner and its answer. It
 * checks them in a fixed order and stores all three in the default SharedPreferences with one
 * commit. ResetActivity later shows this question and checks this answer.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * First start: the numeric password twice and a security question with its answer. Returns
 * RESULT_OK with extra "pass"; back without a password leaves the default RESULT_CANCELED.
 */
public class StartSetPasswordActivity extends Activity implements View.OnClickListener {
    EditText passwordEdit, confirmEdit, answerEdit;
    Spinner questionSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_set_password);
        passwordEdit = (EditText) findViewById(R.id.etPassword);
        confirmEdit = (EditText) findViewById(R.id.etConfirmPassword);
        questionSpinner = (Spinner) findViewById(R.id.spQuestion);
        answerEdit = (EditText) findViewById(R.id.etAnswer);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String pass = passwordEdit.getText().toString();
        String answer = answerEdit.getText().toString().trim();
        // The checks run in order and only the first failure is reported: an empty password, then
        // a mismatch with the confirmation, then an empty answer.
        if (pass.length() == 0) {
            Toast.makeText(this, getString(R.string.enter_a_password), Toast.LENGTH_SHORT).show();
        } else if (!pass.equals(confirmEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
        } else if (answer.length() == 0) {
            Toast.makeText(this, getString(R.string.enter_security_answer), Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("mpass", pass);
            // The question is stored as the spinner item's text, and ResetActivity shows it
            // exactly as stored.
            editor.putString("seq_question", questionSpinner.getSelectedItem().toString());
            editor.putString("seq_answer", answer);
            editor.commit();
            // The caller also gets the password in the result intent, so it does not have to read
            // preferences again.
            setResult(RESULT_OK, new Intent().putExtra("pass", pass));
            finish();
        }
    }
}
