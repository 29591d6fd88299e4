// Stand-in for the vendor's native ad SDK: no ad network is reachable here, so no ad is ever
// loaded; this type only holds what the app reads from one, and sends no impression.
package net.pubnative.library.model;

import android.content.Context;
import android.view.View;

public class NativeAdModel {
    public String iconUrl;
    public String title;
    public String click_url;
    public float storeRating;

    public float getStoreRating() {
        return storeRating;
    }

    public void confirmImpressionAutomatically(Context context, View view) {
    }
}
