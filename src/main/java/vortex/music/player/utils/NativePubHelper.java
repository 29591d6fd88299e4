/*
 * Requests a batch of native ads with a given app token and keeps the latest result in a static
 * list, which getAds returns unless the user has turned ads off.
 */
package vortex.music.player.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.pubnative.library.model.NativeAdModel;
import net.pubnative.library.request.AdRequest;
import net.pubnative.library.request.AdRequestListener;

import vortex.music.player.sharedpreferences.SharedHelper;

public class NativePubHelper {
    private static List<? extends NativeAdModel> nativeAds = new ArrayList<>();
    public static boolean keyPut=false;

    public static void sendRequest(String key, final Context context) {
        if (key != null && context != null) {
            // Set before the request starts, so KeyLoader stops reloading even if this request
            // later fails.
            keyPut=true;
            AdRequest request = new AdRequest(context);
            request.setParameter("app_token", key);
            request.setParameter("ad_count", "10");
            request.setParameter("icon_size", "200x200");
            request.start(AdRequest.Endpoint.NATIVE, new AdRequestListener() {
                @Override
                public void onAdRequestStarted(AdRequest request) {
                }

                @Override
                public void onAdRequestFinished(AdRequest request, final ArrayList<? extends NativeAdModel> ads) {
                    // Replaces the whole list; a failed request leaves the previous ads in place.
                    nativeAds = ads;
                }

                @Override
                public void onAdRequestFailed(AdRequest request, final Exception ex) {
                }
            });
        }
    }

    public static List<? extends NativeAdModel> getAds() {
        // Expects SharedHelper's preferences to be initialised already; a null list or the
        // without-ads flag gives a new empty list.
        if (nativeAds != null && !SharedHelper.getSharedPreferences().isWithoutAds()) {
            return nativeAds;
        } else return new ArrayList<>();
    }
}
