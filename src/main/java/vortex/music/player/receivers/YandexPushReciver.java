/*
 * Opens the splash activity whenever this receiver gets a broadcast. It starts the activity in a
 * new task that is excluded from the recent-apps list.
 */
package vortex.music.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vortex.music.player.activities.SplashActivity;

public class YandexPushReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getStringExtra(".extra.payload");
		Intent startActivity = new Intent();
		startActivity.setClass(context, SplashActivity.class);
		startActivity.setAction(SplashActivity.class.getName());
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver's
		// context rather than from an activity.
		startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(startActivity);
	}
}
