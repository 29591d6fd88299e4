/*
 * Inflates the about layout and fills in the app name and the package's versionName. If the
 * package lookup fails, the stack trace is printed and the version view keeps its layout text.
 */
package vortex.music.player.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import vortex.music.player.R;

/**
 * The About view: the app's name and its version name.
 */
public class AboutDialog {

	public View getView(Context context) {
		View view = View.inflate(context, R.layout.about_dialog, null);
		((TextView) view.findViewById(R.id.name)).setText(R.string.app_name);
		try {
			((TextView) view.findViewById(R.id.version)).setText(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}
}
