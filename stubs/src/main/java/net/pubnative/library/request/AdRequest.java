// Stand-in for the vendor's native ad SDK: no ad network is reachable here, so start reports
// onAdRequestStarted and then onAdRequestFailed; the parameters are not sent anywhere.
package net.pubnative.library.request;

import android.content.Context;

public class AdRequest {
    public enum Endpoint {
        NATIVE
    }

    public AdRequest(Context context) {
    }

    public void setParameter(String key, String value) {
    }

    public void start(Endpoint endpoint, AdRequestListener listener) {
        listener.onAdRequestStarted(this);
        listener.onAdRequestFailed(this, new Exception("No ad network is reachable"));
    }
}
