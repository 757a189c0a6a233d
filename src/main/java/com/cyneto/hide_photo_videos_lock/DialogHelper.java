/*
 * Builds and shows the app's dialogs from static methods, and wires each button to a small
 * listener class that holds the dialog, editor or activity it needs. Most listeners write flags to
 * SharedPreferences and commit them so later code can read them. Two listeners call
 * ListApplicationActivity.instance and one finishes ResetActivity.instance, so those static
 * instances matter when their buttons are pressed. The reset path runs from showSetPasswordDialog
 * to SendEmailListener, which checks isNetworkConnected, builds a URL from serverHost and hands it
 * to SendMailTask. Helpers for checking usage access and network state and for creating private
 * folders sit alongside the dialogs.
 */
package com.cyneto.hide_photo_videos_lock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;
import calculator.applock.ToastUtils;

import java.io.File;

/**
 * DialogHelper centralizes the app's dialogs and a few shared helpers.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DialogHelper {

	// Last dialog created by showConfirmDialog
	public static AlertDialog confirmDialog;

	// Host of the reset mail and background server ("serverHost" setting).
	public static String serverHost(Context ctx) {
		// Reads the default SharedPreferences on every call, so a changed serverHost setting
		// applies to the next request; the literal is used only while the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("serverHost", "www.mailservice.example");
	}

	/**
	 * Shows the "forgot password" hint dialog.
	 *
	 * @param activity  the host Activity
	 * @param editor    SharedPreferences editor (already opened)
	 */
	public static void showForgetPasswordHint(Activity activity, SharedPreferences.Editor editor) {
		// showPasswordHintDialog reuses this layout and hides the toggle and its label.
		final Dialog forgetPwdDialog = new Dialog(activity, R.style.CustomDialogTheme);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.hint_forgetpwd_dialog, null);
		forgetPwdDialog.setContentView(layout);

		ToggleButton tg = (ToggleButton) layout.findViewById(R.id.toggleButton1);
		View btndismiss = layout.findViewById(R.id.button1);

		// The editor passed in is written and committed only when the dismiss button is pressed,
		// not when the dialog opens.
		btndismiss.setOnClickListener(new ForgetHintListener(tg, editor, forgetPwdDialog));

		View tv = layout.findViewById(R.id.textView2);
		// Tapping the label flips the toggle, so tapping the text works like tapping the toggle
		// itself.
		tv.setOnClickListener(new ToggleClickListener(tg));

		forgetPwdDialog.show();
	}

	/**
	 * Shows the password hint dialog with a single dismiss button.
	 */
	public static void showPasswordHintDialog(Activity activity) {
		final Dialog forgetPwdDialog = new Dialog(activity, R.style.CustomDialogTheme);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.hint_forgetpwd_dialog, null);
		forgetPwdDialog.setContentView(layout);
		// With both views hidden, only the dismiss button is left, and it just closes the dialog
		// without writing any preferences.
		layout.findViewById(R.id.toggleButton1).setVisibility(View.GONE);
		layout.findViewById(R.id.textView2).setVisibility(View.GONE);

		View btndismiss = layout.findViewById(R.id.button1);
		btndismiss.setOnClickListener(new DismissClickListener(forgetPwdDialog));
		forgetPwdDialog.show();
	}

	/**
	 * Shows the usage-access permission dialog.
	 */
	public static void showPermissionDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.permission_applock_dialog, null);
		dialog.setContentView(layout);
		// Back and outside taps cannot close the dialog, so the button is the only way out, and
		// that button always goes on to request usage access.
		dialog.setCancelable(false);

		View btndismiss = layout.findViewById(R.id.button1);
		btndismiss.setOnClickListener(new DismissAndRefreshListener(dialog));

		// Any exception from show is swallowed, so the caller gets no signal when the dialog fails
		// to appear.
		try {
			dialog.show();
		} catch (Exception e) {}
	}

	/**
	 * Returns true/false for usage-access permission granted state.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasUsageAccess(Context ctx) {
		// Before Lollipop there is no usage-stats app op to check, so access is reported as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
		AppOpsManager appOps = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName());
		// Only MODE_ALLOWED counts as granted; default, ignored or errored modes all return false.
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * Shows the uninstall warning note; falls back to restarting CalculatorActivity if it cannot be shown.
	 */
	public static void showUninstallNote(Activity activity, SharedPreferences.Editor editor) {
		AlertDialog.Builder builder;
		// The Material light alert theme is used only from Lollipop on; older devices use the
		// builder's default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getResources().getString(R.string.important_note));
		builder.setIcon(R.drawable.warning_icon);
		builder.setMessage(activity.getResources().getString(R.string.hint_uninstall));
		// Confirming stores addCount as 2. The note cannot be cancelled, so this button is the
		// only way to close it.
		builder.setNeutralButton(activity.getResources().getString(R.string.confirm), new AddCountListener(editor));
		builder.setCancelable(false);

		try {
			builder.create().show();
		} catch (Exception e2) {
			// If the note cannot be shown, the calculator screen is restarted at the top of a new
			// task and a toast reports the exit; any failure there is ignored as well.
			try {
				Intent resultIntent = new Intent(activity, CalculatorActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(resultIntent);
				Toast.makeText(activity, activity.getResources().getString(R.string.unexpected_exit_occured), Toast.LENGTH_LONG).show();
			} catch (Exception e) {}
		}
	}

	/**
	 * Shows a Yes/No confirm dialog and keeps a static reference to it.
	 */
	public static void showConfirmDialog(Activity activity) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(activity);

		// The dialog has no title or message, only Yes and No. Yes closes it and asks
		// ListApplicationActivity.instance to request usage access.
		builder.setPositiveButton("Yes", new ConfirmAppListListener());
		builder.setNegativeButton("No", new DismissListener());
		// The dialog is kept in the static field so other code can reach it; each call replaces
		// the previous reference.
		confirmDialog = builder.create();
		confirmDialog.show();
	}

	/**
	 * Shows the "Rate App" dialog.
	 */
	public static void showRateDialog(Activity activity, SharedPreferences preferences) {
		// Both rating listeners share this one editor, and each commits its own changes.
		final SharedPreferences.Editor editor = preferences.edit();

		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getResources().getString(R.string.rate_dialog_title));
		builder.setMessage(activity.getResources().getString(R.string.rate_dialog_message));
		builder.setPositiveButton(activity.getString(R.string.my_own_rate),
				new RateYesListener(preferences, editor, activity));
		builder.setNegativeButton(activity.getString(R.string.rate_dialog_no),
				new RateLaterListener(preferences, editor));
		// The neutral button only closes the dialog and leaves the rating counters unchanged.
		builder.setNeutralButton(activity.getString(R.string.rate_dialog_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Creates the app's private media folders if they do not already exist.
	 */
	public static void createAppFolders(Activity activity) {
		// Folders point to the app's own internal storage folders
		File picturesDir = new File(activity.getFilesDir() + "/locker1762/Pictures");
		// mkdirs also creates the missing locker1762 parent on the first call; its boolean result
		// is not checked.
		if (!picturesDir.exists())
			picturesDir.mkdirs();

		File videosDir = new File(activity.getFilesDir() + "/locker1762/Videos");
		if (!videosDir.exists())
			videosDir.mkdirs();

		File filesDir = new File(activity.getFilesDir() + "/locker1762/Files");
		if (!filesDir.exists())
			filesDir.mkdirs();
	}

	/**
	 * Shows the lock-type picker (Passcode vs Pattern).
	 */
	public static void showLockTypeDialog(ApplockSettingActivity activity) {
		// The order matters: LockTypeListener treats index 0 as Passcode and index 1 as Pattern.
		final CharSequence[] items = {"Passcode", "Pattern"};
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.select_lock_type);
		builder.setItems(items, new LockTypeListener(activity));
		// builder.show creates and shows the dialog in one step; tapping an item closes it and
		// calls LockTypeListener.
		builder.show();
	}

	/**
	 * Shows the dialog confirming the recovery email before the reset request is sent.
	 */
	public static void showSetPasswordDialog(Activity activity, String email, String enc) {
		// The views are found on the inflated layout rather than on the dialog, so they can be
		// filled and wired before setContentView.
		View layout = activity.getLayoutInflater().inflate(R.layout.set_pwd_dialog, null);
		final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
		TextView tvid = (TextView) layout.findViewById(R.id.tvmailid);
		tvid.setVisibility(View.VISIBLE);
		tvid.setText(email);
		View btn_yes = layout.findViewById(R.id.button1);
		// email and enc are held here and sent only when the user confirms with the yes button.
		btn_yes.setOnClickListener(new SendEmailListener(activity, email, enc, dialog));
		View btn_no = layout.findViewById(R.id.button2);
		btn_no.setOnClickListener(new ResetCloseListener(dialog));
		dialog.setContentView(layout);
		// The user must choose either yes, which sends the request, or no, which also finishes
		// ResetActivity.
		dialog.setCancelable(false);
		dialog.show();
	}


	/**
	 * Returns true when any known network reports CONNECTED; it does not check whether the server
	 * can be reached.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			boolean isConnected = false;
			for (Network network : connectivityManager.getAllNetworks()) {
				// getNetworkInfo can return null for a network listed by getAllNetworks, hence the
				// null check before reading its state.
				NetworkInfo info = connectivityManager.getNetworkInfo(network);
				if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
					isConnected = true;
					break;
				}

			}
			return isConnected;
		} else {
			// The older branch returns false when the ConnectivityManager or the info array is
			// null.
			if (connectivityManager != null) {
				@SuppressWarnings("deprecation")
				NetworkInfo[] netInfoArray = connectivityManager.getAllNetworkInfo();
				if (netInfoArray != null) {
					for (NetworkInfo netInfo : netInfoArray) {
						if (netInfo.getState() == NetworkInfo.State.CONNECTED) return true;

					}
				}
			}
			return false;
		}
	}

	// ─── Listeners ─────────────────────────────────────────────────────────────

	static class ForgetHintListener implements View.OnClickListener {
		private final ToggleButton tg;
		private final SharedPreferences.Editor editor;
		private final Dialog dialog;

		ForgetHintListener(ToggleButton tg, SharedPreferences.Editor editor, Dialog dialog) {
			this.tg = tg;
			this.editor = editor;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// forgetHintNew is only ever set to true here, so an unchecked toggle leaves any
			// earlier value in place, while showHinttNew is always written false.
			if (tg.isChecked()) editor.putBoolean("forgetHintNew", true);
			editor.putBoolean("showHinttNew", false);
			// commit writes synchronously, so the flags are stored before the dialog closes.
			editor.commit();
			dialog.dismiss();
		}
	}

	static class ToggleClickListener implements View.OnClickListener {
		private final ToggleButton tg;

		ToggleClickListener(ToggleButton tg) {
			this.tg = tg;
		}

		@Override
		public void onClick(View v) {
			tg.setChecked(!tg.isChecked());
		}
	}

	static class DismissClickListener implements View.OnClickListener {
		private final Dialog dialog;

		DismissClickListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	static class DismissAndRefreshListener implements View.OnClickListener {
		private final Dialog dialog;

		DismissAndRefreshListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Relies on ListApplicationActivity.instance being set while this dialog is open.
			dialog.dismiss();
			ListApplicationActivity.instance.requestUsageAccess();
		}
	}

	static class ConfirmAppListListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			ListApplicationActivity.instance.requestUsageAccess();
		}
	}

	static class DismissListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static class AddCountListener implements DialogInterface.OnClickListener {
		private final SharedPreferences.Editor editor;

		AddCountListener(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Sets a fixed value of 2 whatever addCount held before.
			editor.putInt("addCount", 2);
			editor.commit();
		}
	}

	static class RateYesListener implements DialogInterface.OnClickListener {
		private final SharedPreferences preferences;
		private final SharedPreferences.Editor editor;
		private final Activity context;

		RateYesListener(SharedPreferences preferences, SharedPreferences.Editor editor, Activity context) {
			this.preferences = preferences;
			this.editor = editor;
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The first Yes stores yesCount 1 and rateCount 2. A later Yes, when yesCount is
			// already 1 and so greater than 0, sets neverRate instead. In both cases the store
			// page opens.
			if (preferences.getInt("yesCount", 0) > 0)
				editor.putBoolean("neverRate", true);
			else {
				editor.putInt("rateCount", 2);
				editor.putInt("yesCount", 1);
			}
			editor.commit();
			// The view intent opens the Play Store details page for this package, started from the
			// activity that showed the dialog.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	static class RateLaterListener implements DialogInterface.OnClickListener {
		private final SharedPreferences preferences;
		private final SharedPreferences.Editor editor;

		RateLaterListener(SharedPreferences preferences, SharedPreferences.Editor editor) {
			this.preferences = preferences;
			this.editor = editor;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Follows the same two-step pattern as RateYesListener: the first No resets rateCount
			// to 0 and sets noCount to 1, and a later No sets neverRate.
			if (preferences.getInt("noCount", 0) > 0)
				editor.putBoolean("neverRate", true);
			else {
				editor.putInt("rateCount", 0);
				editor.putInt("noCount", 1);
			}
			editor.commit();
		}
	}

	static class LockTypeListener implements DialogInterface.OnClickListener {
		private final ApplockSettingActivity settingActivity;

		LockTypeListener(ApplockSettingActivity settingActivity) {
			this.settingActivity = settingActivity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the tapped item in the items array built by
			// showLockTypeDialog.
			switch (which) {
				case 0:
					// isPatternLock tells which lock type is current. Choosing the type already in
					// use only shows a toast; choosing the other type opens its setup screen.
					if (settingActivity.isPatternLock()) settingActivity.openPasscodeSetup();
					else
						ToastUtils.showMessage(settingActivity, settingActivity.getResources().getString(R.string.passcode_already_set));
					break;
				case 1:
					if (settingActivity.isPatternLock())
						ToastUtils.showMessage(settingActivity, settingActivity.getResources().getString(R.string.pattern_lock_already_set));
					else settingActivity.openPatternSetup();
					break;
				default:
					break;
			}
		}
	}

	static class SendEmailListener implements View.OnClickListener {
		private final Activity context;
		private final String email;
		private final String enc;
		private final Dialog dialog;

		SendEmailListener(Activity context, String email, String enc, Dialog dialog) {
			this.context = context;
			this.email = email;
			this.enc = enc;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// With no connected network, the dialog stays open and a toast asks the user to
			// connect.
			if (isNetworkConnected(context)) {
				// The URL joins host, email and enc by plain concatenation, so both values go into
				// the query string as given. The dialog closes right after the task starts, before
				// any response arrives.
				new SendMailTask(context).execute(new String[]{"http://" + serverHost(context) + "/reset/index.php?email=" + email + "&password=" + enc});
				this.dialog.dismiss();
			} else
				Toast.makeText(context, context.getResources().getString(R.string.please_connect_to_internet), Toast.LENGTH_LONG).show();
		}
	}

	static class ResetCloseListener implements View.OnClickListener {
		private final Dialog dialog;

		ResetCloseListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			this.dialog.dismiss();
			try {
				// isDestroyed needs API 17; any exception here is ignored so that closing the
				// dialog always succeeds.
				if (ResetActivity.instance != null && !ResetActivity.instance.isDestroyed())
					ResetActivity.instance.finish();
			} catch (Exception e) {}
		}
	}
}
