// Stand-in for the vendor's ad SDK: no ad network is reachable here. Only the listener type
// exists; SDKManager.loadNativeConfig reports onOptionLoadFailed to it.
package com.inappertising.ads.net.tasks;

import com.inappertising.ads.ad.models.Ad;

public final class NativeAdOptTask {
    private NativeAdOptTask() {
    }

    public interface NativeConfigListener {
        void onOptionLoaded(Ad networkOpt);

        void onOptionLoadFailed(String failReason);
    }
}
