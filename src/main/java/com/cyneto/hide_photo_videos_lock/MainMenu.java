/*
 * Main menu whose hide, app-lock and setting cards each open their screen only once camera and
 * both storage permissions are granted on API 23 and above. A blocked tap records the wanted
 * screen in pendingAction and requests the permissions, and onRequestPermissionsResult opens that
 * screen once all three are granted. The menu also loads a banner ad and a gift interstitial,
 * shown through an image that is visible only while that ad is loaded. A second interstitial is
 * shown after each navigation. Back must be pressed twice within two seconds to leave for the
 * calculator screen, and a stored "isNew" of true opens the intruder screen at creation.
 */
package com.cyneto.hide_photo_videos_lock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import calculator.applock.ListApplicationActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.until.AdsUtils;

public class MainMenu extends Activity implements View.OnClickListener {
	private CardView hideCard, lockAppCard, settingCard;
	private FrameLayout backButtonLayout;
	SharedPreferences prefs;
	/**
	 * True for two seconds after a first back press; a second press within that window exits.
	 */
	boolean exitPending;
	/**
	 * Screen to open once permissions are granted: 1 is MainActivity, 2 is
	 * ListApplicationActivity, 3 is SettingActivity, and 0 means none.
	 */
	int pendingAction = 0;

	private ImageView AdImage;
	private InterstitialAd giftInterstitialAd;
	private Context context;
	private AdsUtils adsUtils;
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_menu_main);
		context = this;

		// Asks up front without setting pendingAction, so granting this request opens nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasRequiredPermissions()) {
				requestRequiredPermissions();
			}
		}

		setupBannerAd();

		AdImage = (ImageView) findViewById(R.id.img_ads);
		AdImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGiftAd();
			}
		});
		// This must follow the findViewById above, because setupGiftAd and its listener use
		// AdImage.
		setupGiftAd();

		hideCard = (CardView) findViewById(R.id.ca_hide);
		lockAppCard = (CardView) findViewById(R.id.ca_lockapp);
		settingCard = (CardView) findViewById(R.id.ca_setting);
		backButtonLayout = (FrameLayout) findViewById(R.id.rlBack);
		hideCard.setOnClickListener(this);
		lockAppCard.setOnClickListener(this);
		settingCard.setOnClickListener(this);
		backButtonLayout.setOnClickListener(this);
		interstitialAd = new InterstitialAd(this);
		adsUtils = new AdsUtils(this);
		adsUtils.loadInterstitial(interstitialAd);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false, so only a stored true opens AppIntruderActivity on top of the menu.
		if (prefs.getBoolean("isNew", false)) {
			startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
		}
	}

	public void showGiftAd() {
		// Tapping the image before the gift ad has loaded does nothing.
		if (giftInterstitialAd != null && giftInterstitialAd.isLoaded()) {
			giftInterstitialAd.show();
		}
	}

	private void setupGiftAd() {
		AdImage.setVisibility(View.GONE); // Initially hide the ad image
		giftInterstitialAd = AdsUtils.createInterstitial(context, giftInterstitialAd, getString(R.string.full_gift_main_menu));
		giftInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				AdImage.setVisibility(View.VISIBLE); // Show ad image when ad is loaded
				super.onAdLoaded();
			}

			@Override
			public void onAdClosed() {
				AdImage.setVisibility(View.GONE); // Hide the ad image when closed
				// Reloading after close lets onAdLoaded show the image again for the next ad.
				giftInterstitialAd.loadAd(new AdRequest.Builder().build()); // Reload ad
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				AdImage.setVisibility(View.GONE); // Hide the ad image if failed to load
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ca_hide:
			// Example: a tap with the camera denied stores 1 and returns without navigating; the
			// result callback later opens MainActivity.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasRequiredPermissions()) {
					pendingAction = 1;
					requestRequiredPermissions();
					return;
				}
			}
			startActivity(new Intent(this, MainActivity.class));
			adsUtils.showInterstitial(interstitialAd);
			break;
		case R.id.ca_lockapp:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasRequiredPermissions()) {
					pendingAction = 2;
					requestRequiredPermissions();
					return;
				}
			}
			startActivity(new Intent(this, ListApplicationActivity.class));
			adsUtils.showInterstitial(interstitialAd);
			break;
		case R.id.ca_setting:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasRequiredPermissions()) {
					pendingAction = 3;
					requestRequiredPermissions();
					return;
				}
			}
			startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
			adsUtils.showInterstitial(interstitialAd);
			break;
		// Skips the permission check, finishes the menu and starts the calculator screen with its
		// own transition.
		case R.id.rlBack:
			finish();
			startActivity(new Intent(this, CalculatorActivity.class));
			overridePendingTransition(R.anim.shrink_to_middle, R.anim.grow_from_middle);
			break;
		default:
			break;
		}
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		// Every feature needs all three permissions, as hasRequiredPermissions checks.
		case 101:
			// An empty grantResults comes from an interrupted request. Permissions are checked
			// again here rather than read from grantResults.
			if (grantResults.length > 0 && hasRequiredPermissions()) {
				if (pendingAction == 1) {
					pendingAction = 0;
					startActivity(new Intent(this, MainActivity.class));
					adsUtils.showInterstitial(interstitialAd);
					return;
				} else if (pendingAction == 2) {
					pendingAction = 0;
					startActivity(new Intent(this, ListApplicationActivity.class));
					adsUtils.showInterstitial(interstitialAd);
					return;
				} else if (pendingAction == 3) {
					pendingAction = 0;
					startActivity(new Intent(getApplicationContext(), SettingActivity.class));
					overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
					adsUtils.showInterstitial(interstitialAd);
					return;
				} else {
					return;
				}
			}
			// Shown when any permission was denied or the result array is empty; the pending
			// action is kept.
			Toast.makeText(this, getString(R.string.grand_permission), Toast.LENGTH_SHORT).show();
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
	}

	private void setupBannerAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		// Makes the banner visible once an ad loads.
		final AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	private boolean hasRequiredPermissions() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
			   ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
			   ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestRequiredPermissions() {
		// Request code 101 is the one onRequestPermissionsResult handles.
		requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
	}

	private void handleBackPress() {
		// On a second press within the window, opens the calculator screen, shows the interstitial
		// if it is loaded, then finishes this menu through the default back handling.
		if (exitPending) {
			startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
			super.onBackPressed();
			return;
		}
		exitPending = true;
		Toast.makeText(this, getString(R.string.back_twice_to_exit), Toast.LENGTH_SHORT).show();
		// The Handler, created on the UI thread, clears the flag 2000 ms later, so a press after
		// that counts as a first press again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				exitPending = false;
			}
		}, 2000);
	}

	@Override
	public void onBackPressed() {
		handleBackPress();
	}
}
