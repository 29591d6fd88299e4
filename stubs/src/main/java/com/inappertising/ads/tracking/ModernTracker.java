// Stand-in for the vendor's tracking SDK: no tracking server is reachable here, so each event and
// its parameters are written to android.util.Log instead of being sent.
package com.inappertising.ads.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class ModernTracker {
    private static final String TAG = "ModernTracker";
    private static ModernTracker instance;

    public enum TrackEvent {
        CONVERSION, IMPRESSION, CLICK
    }

    private ModernTracker() {
    }

    public static synchronized ModernTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ModernTracker();
        }
        return instance;
    }

    public void sendEvent(TrackEvent event, Map<String, String> params) {
        sendEvent(event.name(), params);
    }

    public void sendEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
