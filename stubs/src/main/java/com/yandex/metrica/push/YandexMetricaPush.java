// Stand-in for the vendor's push SDK: no push service is reachable here, so init is only written
// to android.util.Log.
package com.yandex.metrica.push;

import android.content.Context;
import android.util.Log;

public final class YandexMetricaPush {
    private YandexMetricaPush() {
    }

    public static void init(Context context) {
        Log.i("YandexMetricaPush", "init " + context.getPackageName());
    }
}
