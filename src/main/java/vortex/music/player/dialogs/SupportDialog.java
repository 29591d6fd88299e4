/*
 * Collects a name, email and message in a support form and posts them to a URL kept in shared
 * preferences. getView must run first: it binds the fields, prepares a non-cancelable progress
 * dialog and samples the active network once. send checks the input, shows the progress dialog and
 * starts SendTask, which posts in the background. On the UI thread the task then reports the
 * result, and on success it clears the message and closes the form.
 */
package vortex.music.player.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import vortex.music.player.R;
import vortex.music.player.sharedpreferences.SharedHelper;

public class SupportDialog
{
	private EditText nameEdit;
	private EditText emailEdit;
	private EditText messageEdit;
	private Context context;
	/**
	 * Captured once in getView; internetEnabled reads this snapshot, not the state at send time.
	 */
	private NetworkInfo networkInfo;
	private ProgressDialog pd;
	private MaterialDialog dialog;
	
	public View getView(Context context)
	{
		this.context = context;
		View view = View.inflate(context, R.layout.support_dialog, null);
		
		nameEdit = (EditText) view.findViewById(R.id.name);
		emailEdit = (EditText) view.findViewById(R.id.email);
		messageEdit = (EditText) view.findViewById(R.id.message);
		
		// Indeterminate horizontal bar with no number or percent labels. Because it is not
		// cancelable, only onPostExecute closes it.
		pd = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
		pd.setMessage(context.getString(R.string.sending));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(true);
		pd.setProgressNumberFormat(null);
		pd.setProgressPercentFormat(null);
		pd.setCancelable(false);
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = cm.getActiveNetworkInfo();
		
		return view;
	}
	
	public void send(MaterialDialog dialog)
	{
		// Kept so onPostExecute can close the form after a successful send.
		this.dialog = dialog;
		
		String name = nameEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String message = messageEdit.getText().toString();
		
		// Checks run in order and only the first failure is shown, so an empty name hides a bad
		// email.
		if(name.length() < 1) {
			Toast.makeText(context, R.string.check_name, Toast.LENGTH_LONG).show();
		}
		else if(!isValidEmail(email)) {
			Toast.makeText(context, R.string.check_email, Toast.LENGTH_LONG).show();
		}
		else if(TextUtils.isEmpty(message)) {
			Toast.makeText(context, R.string.check_message, Toast.LENGTH_LONG).show();
		}
		else
		{
			pd.show();
			new SendTask().execute();
		}
	}
	
	private boolean internetEnabled()
	{
		// Needs a network record that is both connected and available; null means there was no
		// active network.
		return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
	}
	
	public boolean isValidEmail(String target) {
		// Returns false for null; otherwise the platform email pattern must match the whole
		// string.
		return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	private class SendTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * These initializers run when send creates the task on the UI thread, so the background
		 * work reads copies rather than the widgets.
		 */
		private final String name = nameEdit.getText().toString();
		private final String email = emailEdit.getText().toString();
		private final String message = messageEdit.getText().toString();
		/**
		 * Becomes true only on an HTTP 200 and stays false if any IOException occurs.
		 */
		private boolean isSended = false;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Posts the three fields form-encoded in UTF-8 to the support address; only a 200
			// answer counts as sent.
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(SharedHelper.getSharedPreferences().getSupportUrl()).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				String body = "name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
						+ "&message=" + URLEncoder.encode(message, "UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				// Closing the stream ends the request body before the response code is read.
				out.close();
				isSended = con.getResponseCode() == HttpURLConnection.HTTP_OK;
				con.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) 
	    {
		    super.onPostExecute(result);
		    
		    // Uses the network snapshot from getView; with no network the connectivity toast shows
		    // even if the post ran.
		    if(internetEnabled())
		    {
		    	if(!isSended) {
		    		Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
		    	}
		    	else
		    	{
		    		Toast.makeText(context, R.string.message_sended, Toast.LENGTH_LONG).show();
		    		// Only the message is cleared, so the name and email stay for the next send.
		    		messageEdit.getText().clear();
		    		
		    		if(dialog.isShowing()) {
		    			dialog.dismiss();
		    		}
		    	}
		    }
		    else {
		    	Toast.makeText(context, R.string.check_inet, Toast.LENGTH_LONG).show();
		    }
		    // Closes the progress dialog whatever the outcome.
		    if(pd != null && pd.isShowing()) {
		    	pd.dismiss();
		    }
	    }
	}
}
