/*
 * Shows a "new top chart" notification when the device is online, at most once per week. The gap
 * is measured against a timestamp kept in the app preferences through SharedHelper. Each time the
 * notification is posted, that timestamp is reset to the current time, which starts the next
 * seven-day wait. This requires SharedHelper.initSharedPreferences to have run earlier in the
 * process.
 */
package vortex.music.player.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;

import java.util.Calendar;

import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.sharedpreferences.SharedHelper;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isOnline(context)) {
			this.context = context;
			// The threshold is 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int. The
			// stored date defaults to 0, so the first online event after install always passes the
			// check.
			if(Calendar.getInstance().getTime().getTime() - SharedHelper.getSharedPreferences().getTotChartUpdateDate() >= 7 * 24 * 60 * 60 * 1000){
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Intent resultIntent = new Intent(new Intent(context, MainActivity.class));

				// Building the intent through a task stack lets a tap on the notification open
				// MainActivity with a proper back stack.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addNextIntent(resultIntent);

				// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
				// is reused, and its extras are replaced rather than a second one being created.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.player)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentIntent(resultPendingIntent)
				.setContentText(context.getString(R.string.newTop)).build();
				// The fixed id 8 makes a later notification replace an earlier one that is still
				// showing, instead of stacking a duplicate.
				mNotificationManager.notify(8, notification);
				// The timestamp is written only after posting, so an offline event or an early
				// event leaves the weekly window unchanged.
				SharedHelper.getSharedPreferences().setTotChartUpdateDate(Calendar.getInstance().getTime().getTime());
			}
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. It returns
	 * false when there is no active network at all.
	 */
	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
