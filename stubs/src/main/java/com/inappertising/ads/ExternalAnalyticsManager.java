// Stand-in for the vendor's analytics SDK: no analytics service is reachable here, so starting and
// stopping the metrics is only written to android.util.Log.
package com.inappertising.ads;

import android.content.Context;
import android.util.Log;

public final class ExternalAnalyticsManager {
    private static final String TAG = "ExternalAnalytics";

    private ExternalAnalyticsManager() {
    }

    public static void initAllMetrics(Context context) {
        Log.i(TAG, "initAllMetrics " + context.getPackageName());
    }

    public static void stopAllMetrics(Context context) {
        Log.i(TAG, "stopAllMetrics " + context.getPackageName());
    }
}
