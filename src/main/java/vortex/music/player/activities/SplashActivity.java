package vortex.music.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry, also opened by the widget and the push receiver. It opens MainActivity
 * without extras, since extras make the player page skip wiring its buttons, and finishes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
