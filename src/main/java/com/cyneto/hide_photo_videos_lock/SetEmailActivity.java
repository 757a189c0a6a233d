/*
 * Takes a recovery e-mail address, checks its form and stores it under "regEmail" in the default
 * SharedPreferences, where ResetActivity reads it before mailing. Saving finishes with RESULT_OK;
 * leaving by back gives the caller the default RESULT_CANCELED.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sets the recovery e-mail "regEmail". With "fromReset" (a change from the settings) the stored
 * address is shown to edit.
 */
public class SetEmailActivity extends Activity implements View.OnClickListener {
    EditText emailEdit;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_email);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        emailEdit = (EditText) findViewById(R.id.etEmail);
        if (getIntent().getBooleanExtra("fromReset", false))
            emailEdit.setText(prefs.getString("regEmail", ""));
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = emailEdit.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            return;
        }
        // commit writes synchronously, so the address is already stored when the caller resumes.
        prefs.edit().putString("regEmail", email).commit();
        setResult(RESULT_OK);
        finish();
    }
}
