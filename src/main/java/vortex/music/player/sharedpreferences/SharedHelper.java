/*
 * Holds one process-wide preferences wrapper, created lazily by initSharedPreferences.
 * getSharedPreferences returns null until that has been called.
 */
package vortex.music.player.sharedpreferences;

import android.content.Context;

public class SharedHelper {

	private static SharedPreferences sPref = null;

	public static SharedPreferences initSharedPreferences(Context context) {
		if (sPref == null) {
			sPref = new SharedPreferences(context);
		}
		return sPref;
	}

	public static SharedPreferences getSharedPreferences() {
		return sPref;
	}
}
