/*
 * The switch shows the stored "isFakeCover" flag, and every change is committed at once, so there
 * is no save step. Tapping the whole row flips the switch, which runs the same listener and so
 * also writes the preference.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import calculator.applock.AppUtils;

/**
 * Turns the fake crash cover on and off. While "isFakeCover" is on, AppLockActivity opens behind
 * a fake "has stopped" message that is swiped away to reach the keypad.
 */
public class CoverActivity extends Activity {

	SwitchCompat coverSwitch;

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover);
		AppUtils.applyNightMode(findViewById(R.id.viewNightMode));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		coverSwitch = (SwitchCompat) findViewById(R.id.fake_cover_btn);
		// Set before the listener is attached, so loading the saved value doesn't write it back.
		coverSwitch.setChecked(prefs.getBoolean("isFakeCover", false));
		coverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("isFakeCover", isChecked).commit();
			}
		});
		findViewById(R.id.rlFakeCover).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChecked fires the check listener, so the row needs no write of its own.
				coverSwitch.setChecked(!coverSwitch.isChecked());
			}
		});
		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
