/*
 * Pauses music when a call rings or is answered, and resumes it when the phone returns to idle,
 * but only if music was playing before the call. Two static flags carry this state between
 * phone-state broadcasts.
 */
package vortex.music.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import vortex.music.player.JustMusicApplication;

public class ServiceReceiver extends BroadcastReceiver{

	/**
	 * Kept static so the remembered state survives between broadcasts, which may each reach a new
	 * receiver object.
	 */
	private static boolean isPlaying = false;
	
	private static boolean isWaiting = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(JustMusicApplication.getSevice() != null){
			if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
				String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (phone_state!=null) {
					if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						// The isWaiting guard records the playing state once per call. For ringing
						// followed by off-hook, the second event is skipped. Without the guard, it
						// would read isPlaying as false because music is already stopped, and the
						// music would not resume.
						if(!isWaiting){
							isPlaying = JustMusicApplication.getSevice().isPlaying();
							if(isPlaying){
								JustMusicApplication.getSevice().stopPlay();
							}
							isWaiting = true;
						}
					} else if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						if(!isWaiting){
							isPlaying = JustMusicApplication.getSevice().isPlaying();
							if(isPlaying){
								JustMusicApplication.getSevice().stopPlay();
							}
							isWaiting = true;
						}
					} else if(phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
						// Idle without a prior ring or off-hook event does nothing. Playback
						// restarts only if it was running when the call began.
						if(isWaiting){
							if(isPlaying){
								JustMusicApplication.getSevice().startPlay();
								isPlaying = false;
							}
							isWaiting = false;
						}
					}
				}
			}
		}
	}

}
