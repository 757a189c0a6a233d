/*
 * Clears the frozen flag and sets startApplock in the default preferences, then restarts locking
 * through whichever service path is in use.
 */
package com.cyneto.hide_photo_videos_lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import calculator.applock.AppUtils;
import calculator.applock.MyAppLockService;

/**
 * The freeze alarm set by ApplockSettingActivity.freezeUntil: ends the freeze and starts the lock
 * again (the lock service, or a refresh of the accessibility service).
 */
public class AlarmReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the flags are stored before either service is told to
		// restart.
		prefs.edit().putBoolean("isFrozen", false).putBoolean("startApplock", true).commit();
		// When the accessibility service is on, only a refresh broadcast is sent, and
		// MyAppLockService is not started.
		if (AppUtils.isAccessibilityServiceEnabled(context)) {
			context.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LOCK));
		} else {
			context.startService(new Intent(context, MyAppLockService.class));
			context.sendBroadcast(new Intent(AppUtils.ACTION_START_SERVICE));
		}
	}
}
