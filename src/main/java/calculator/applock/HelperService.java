/*
 * Briefly runs as a foreground service. Each start builds an ongoing notification that opens
 * CalculatorActivity when tapped and calls startForeground with MyAppLockService.NOTIFICATION_ID.
 * It then immediately removes the notification and stops itself. START_NOT_STICKY keeps the system
 * from restarting the service after it is killed, and onBind returns null, so callers can only
 * start it through start().
 */
package calculator.applock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.cyneto.hide_photo_videos_lock.CalculatorActivity;
import com.cyneto.hide_photo_videos_lock.R;

@SuppressWarnings("deprecation")
public class HelperService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intent to launch an activity when the extended text of the
		// notification is selected
		Intent notificationIntent = new Intent(this, CalculatorActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// Notification configuration
		String contentTitle = getString(R.string.app_name);
		String contentText = getString(R.string.app_name);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		Notification notification;

		// The notification uses a transparent small icon.
		builder.setSmallIcon(R.drawable.ic_transparent);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);

		notification = builder.build();

		// Apply the notification
		startForeground(MyAppLockService.NOTIFICATION_ID, notification);

		// remove the notification and stop the service
		stopForeground(true);
		// Stopping right after stopForeground means each start lives only for this one call.
		stopSelf();

		return START_NOT_STICKY;
	}

	public static void start(final Context context) {
		final Intent intent = new Intent(context, HelperService.class);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
