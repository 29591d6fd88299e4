// Stand-in for the vendor's ad SDK: no ad network is reachable here. Interstitials and the app
// wall show nothing and report nothing (a reported preload failure would make MainActivity re-post
// a retry every 30 s forever), and the native ad config load reports failure to its listener.
package com.inappertising.ads;

import android.content.Context;

import com.inappertising.ads.ad.AdParameters;
import com.inappertising.ads.net.tasks.NativeAdOptTask;

public final class SDKManager {
    private SDKManager() {
    }

    public static void createInterstitialAd(Context context) {
    }

    public static void setInterstitialListener(Interstitial.InterstitialListener listener) {
    }

    public static void preloadInterstitialAd() {
    }

    public static void showInterstitialAd() {
    }

    public static void destroyInterstitialAd() {
    }

    public static void showAppWall(Context context, boolean fullscreen, AdParameters params, boolean flag1, boolean flag2) {
    }

    public static void loadNativeConfig(Context context, NativeAdOptTask.NativeConfigListener listener) {
        listener.onOptionLoadFailed("no ad network is reachable");
    }
}
