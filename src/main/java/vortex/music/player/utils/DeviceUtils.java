/*
 * Helpers for device identity and ad setup. One method reads a numeric Android ID from the Google
 * Services content provider and returns it in hex. Two methods build ad request parameters from
 * app string resources plus the age and gender saved in SharedHelper, and they differ only in
 * their placement key.
 */
package vortex.music.player.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.inappertising.ads.ad.AdParameters;
import com.inappertising.ads.ad.AdParametersBuilder;
import com.inappertising.ads.ad.AdSize;

import vortex.music.player.R;
import vortex.music.player.sharedpreferences.SharedHelper;

public class DeviceUtils {
    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");

	/** gets the Android ID from Google Services as an upper-case hex string, or null
	 * */
	public static String getAndroidId(Context context)
	{
		String id;
		Cursor c = null;
		try
		{
			final String ANDROID_ID = "android_id";
			// The key name is passed as the only selection argument; no projection or selection
			// clause is given.
			c = context.getContentResolver().query(URI, null, null, new String[] { ANDROID_ID }, null);

			// A usable answer needs a first row with at least two columns, because the value is
			// read from index 1.
			if (!c.moveToFirst() || c.getColumnCount() < 2)
				return null;

			// The decimal string becomes upper-case hex, e.g. "255" gives "FF"; a negative number
			// comes out in its unsigned two's-complement form.
			id = Long.toHexString(Long.parseLong(c.getString(1))).toUpperCase();
		}
		catch (Exception e)
		{
			// Any failure, such as a null cursor or a non-numeric value, ends up as null.
			id = null;
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return id;
	}

    public static AdParameters getAdParams(Context context) {
        AdParametersBuilder paramsBuilder = new AdParametersBuilder()
                .setAppKey(context.getString(R.string.app_key))
                .setAffId(context.getString(R.string.aff_id))
                .setPlacementKey("r_game")
                .setPublisherId(context.getString(R.string.user_id))
                .setMarket(context.getString(R.string.market))
                .setScaleToFit(true)
                .setSize(AdSize.SMART_BANNER);
        // An age of 0 means none was saved, so no age is sent.
        if(SharedHelper.initSharedPreferences(context).getAge()!=0) {
            paramsBuilder.setAge(SharedHelper.getSharedPreferences().getAge());
        }

        if(!TextUtils.isEmpty(SharedHelper.initSharedPreferences(context).getGender())) {
            // Any non-empty gender other than exactly "male" is sent as FEMALE.
            if (SharedHelper.getSharedPreferences().getGender().equals("male")) {
                paramsBuilder.setGender(AdParameters.Gender.MALE);
            } else
                paramsBuilder.setGender(AdParameters.Gender.FEMALE);
        }

        return paramsBuilder.build();
    }

    /**
     * Same as getAdParams except for the placement key.
     */
    public static AdParameters getAdFullscreenParams(Context context) {
        AdParametersBuilder paramsBuilder = new AdParametersBuilder()
                .setAppKey(context.getString(R.string.app_key))
                .setAffId(context.getString(R.string.aff_id))
                .setPlacementKey("ir_game")
                .setPublisherId(context.getString(R.string.user_id))
                .setMarket(context.getString(R.string.market))
                .setScaleToFit(true)
                .setSize(AdSize.SMART_BANNER);
        if(SharedHelper.initSharedPreferences(context).getAge()!=0) {
            paramsBuilder.setAge(SharedHelper.getSharedPreferences().getAge());
        }

        if(!TextUtils.isEmpty(SharedHelper.initSharedPreferences(context).getGender())) {
            if (SharedHelper.getSharedPreferences().getGender().equals("male")) {
                paramsBuilder.setGender(AdParameters.Gender.MALE);
            } else
                paramsBuilder.setGender(AdParameters.Gender.FEMALE);
        }

        return paramsBuilder.build();
    }
}
