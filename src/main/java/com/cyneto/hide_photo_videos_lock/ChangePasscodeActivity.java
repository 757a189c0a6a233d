/*
 * On Save, checks three things in order: the old password against "mpass" (default "0000" when
 * none is set), a non-empty new password, and a matching confirmation. The first failed check
 * shows its message and stops. The new value is committed and the screen closed only when all
 * three pass.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Changes the vault password "mpass": the old one must match and the new one be typed twice alike.
 */
public class ChangePasscodeActivity extends Activity implements View.OnClickListener {
    EditText oldEdit, newEdit, confirmEdit;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passcode);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        oldEdit = (EditText) findViewById(R.id.etOldPassword);
        newEdit = (EditText) findViewById(R.id.etPassword);
        confirmEdit = (EditText) findViewById(R.id.etConfirmPassword);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String pass = newEdit.getText().toString();
        // With no stored "mpass", an old password of "0000" is accepted.
        if (!oldEdit.getText().toString().equals(prefs.getString("mpass", "0000"))) {
            Toast.makeText(this, getString(R.string.wrong_old_password), Toast.LENGTH_SHORT).show();
        } else if (pass.length() == 0) {
            Toast.makeText(this, getString(R.string.enter_a_password), Toast.LENGTH_SHORT).show();
        } else if (!pass.equals(confirmEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
        } else {
            // commit writes synchronously before finish, so the next screen reads the new
            // password.
            prefs.edit().putString("mpass", pass).commit();
            Toast.makeText(this, getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
