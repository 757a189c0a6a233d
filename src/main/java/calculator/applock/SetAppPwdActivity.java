/*
 * Collects the passcode in two rounds through one field and an OK button. The first valid entry is
 * held in firstPin while the title asks for confirmation, the second must equal it, and only then
 * is the passcode written and the activity finished with RESULT_OK. titleRes is kept so that a
 * mismatch can restore the first title.
 */
package calculator.applock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.R;

/**
 * Sets the app-lock passcode: a 4-digit PIN entered twice. It is stored as "password" (read by
 * AppLockActivity) and RESULT_OK is returned; back leaves RESULT_CANCELED. Extra "isFromReset"
 * marks a change of the current passcode.
 */
public class SetAppPwdActivity extends Activity {

	EditText pinText;

	TextView titleText;

	String firstPin;

	int titleRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_app_pwd);
		AppUtils.applyNightMode(findViewById(R.id.viewNightMode));
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleRes = getIntent().getBooleanExtra("isFromReset", false) ? R.string.applock_change_passcode
				: R.string.applock_set_passcode;
		titleText.setText(titleRes);
		pinText = (EditText) findViewById(R.id.etPin);
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPinEntered(pinText.getText().toString());
			}
		});
		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	void onPinEntered(String pin) {
		// The field is cleared before any check, so every attempt, rejected or not, starts empty.
		pinText.setText("");
		// Only the length is checked here: "123" is rejected while firstPin is kept, so a
		// confirmation round stays a confirmation round.
		if (pin.length() != 4) {
			ToastUtils.showMessage(this, getString(R.string.applock_passcode_4_digits));
			return;
		}
		if (firstPin == null) {
			firstPin = pin;
			titleText.setText(R.string.applock_confirm_passcode);
			return;
		}
		if (!firstPin.equals(pin)) {
			// A mismatch starts over from the first entry.
			firstPin = null;
			titleText.setText(titleRes);
			ToastUtils.showMessage(this, getString(R.string.applock_passcodes_differ));
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("password", pin);
		// commit writes synchronously before RESULT_OK is set, so the new passcode is already
		// stored when the caller receives the result.
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
}
