/*
 * Pauses playback in the shared music service when a Bluetooth device's link disconnects, but only
 * when a service instance exists and it is currently playing.
 */
package vortex.music.player.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vortex.music.player.JustMusicApplication;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(JustMusicApplication.getSevice() != null){
			if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				if(JustMusicApplication.getSevice().isPlaying()){
					JustMusicApplication.getSevice().stopPlay();
				}
			}
		}
	}
}
