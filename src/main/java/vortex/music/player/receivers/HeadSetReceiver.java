package vortex.music.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vortex.music.player.JustMusicApplication;

public class HeadSetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The sticky broadcast delivered at registration only reports the current state.
		if (isInitialStickyBroadcast() || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			return;
		}
		// State 0 means the headset was unplugged.
		if (intent.getIntExtra("state", -1) == 0 && JustMusicApplication.getSevice() != null
				&& JustMusicApplication.getSevice().isPlaying()) {
			JustMusicApplication.getSevice().stopPlay();
		}
	}
}
