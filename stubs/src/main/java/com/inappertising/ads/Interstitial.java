// Stand-in for the vendor's ad SDK: no ad network is reachable here. Only the listener type and
// its error code type exist; SDKManager never calls the listener, since no interstitial loads.
package com.inappertising.ads;

import com.inappertising.ads.ad.models.Ad;

public final class Interstitial {
    private Interstitial() {
    }

    public enum ErrorCode {
    }

    public interface InterstitialListener {
        void onOptLoadFailed(ErrorCode errorCode);

        void onAdReady(Ad ad);

        void onAdReadyFailed(ErrorCode errorCode);

        void onAdShow(Ad ad);

        void onAdClick(Ad ad);

        void onDismiss(Ad ad);
    }
}
