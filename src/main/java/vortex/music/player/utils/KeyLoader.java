/*
 * Unless the without-ads flag is set, fetches the native ad configuration through the ad SDK and
 * passes the first key of a matching network to NativePubHelper to start an ad request.
 */
package vortex.music.player.utils;

import android.content.Context;
import android.text.TextUtils;

import com.inappertising.ads.SDKManager;
import com.inappertising.ads.ad.models.Ad;
import com.inappertising.ads.net.tasks.NativeAdOptTask;

import vortex.music.player.sharedpreferences.SharedHelper;

public class KeyLoader {

    public static void loadConfig(final Context context){
        if (!SharedHelper.initSharedPreferences(context).isWithoutAds()) {
            SDKManager.loadNativeConfig(context, new NativeAdOptTask.NativeConfigListener() {
                @Override
                public void onOptionLoaded(Ad networkOpt) {
                    onLoaded(networkOpt, context);
                }

                @Override
                public void onOptionLoadFailed(String failReason) {
                }
            });
        }
    }

    private static void onLoaded(Ad networkOpt, Context context) {
        // Needs a non-null option with a non-empty first key and a context; otherwise nothing more
        // happens, and load failures are ignored as well.
        if(networkOpt!=null &&!TextUtils.isEmpty(networkOpt.getKey(0))&&context!=null) {
            if("pubnative".equals(networkOpt.getName())) {
                NativePubHelper.sendRequest(networkOpt.getKey(0), context);
            }
            // keyPut becomes true only once sendRequest has run, so a config for any other network
            // starts a fresh load.
            if(!NativePubHelper.keyPut){
                loadConfig(context);
            }
        }
    }
}
