/*
 * Shows a switch that reflects the "uninstallProtection" preference and hands every change to
 * ApplockSettingActivity.setUninstallProtection. Tapping the row around the switch flips it, which
 * goes through the same listener.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import calculator.applock.ApplockSettingActivity;

/**
 * Explains uninstall protection and turns it on and off through ApplockSettingActivity's own code
 * ("uninstallProtection" and the package installer's lock).
 */
public class UninstallProtectionActivity extends Activity {
    SwitchCompat uninstallSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_protection);
        uninstallSwitch = (SwitchCompat) findViewById(R.id.uninstall_switch);
        // The initial state is set before the listener is attached, so opening the screen does not
        // call setUninstallProtection.
        uninstallSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("uninstallProtection", false));
        uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change reaches here, from the switch or the row; this screen never writes
                // the preference itself.
                ApplockSettingActivity.setUninstallProtection(getApplicationContext(), isChecked);
            }
        });
        findViewById(R.id.rlUninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the switch fires onCheckedChanged, so a row tap takes the same path as
                // a switch tap.
                uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
            }
        });
    }
}
