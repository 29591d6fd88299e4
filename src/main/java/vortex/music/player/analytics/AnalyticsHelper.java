/*
 * Builds string maps of request parameters that hold three identifier strings read from the app's
 * resources, under the keys "aff", "pub" and "app". One variant adds the placement key taken from
 * an AdParameters object, and another tags the request as an app wall.
 */
package vortex.music.player.analytics;

import android.content.Context;

import com.inappertising.ads.ad.AdParameters;

import java.util.HashMap;
import java.util.Map;

import vortex.music.player.R;

public class AnalyticsHelper {
    public static Map<String, String> constructParams(Context context, AdParameters pack) {
        // Starts from the base map so the placement sits alongside the three identifiers; each
        // call returns a new HashMap, so callers may add entries freely.
        Map<String, String> params = constructParams(context);
        params.put("placement", pack.getPlacementKey());
        return params;
    }

    public static Map<String, String> constructParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("aff", context.getString(R.string.aff_id));
        params.put("pub", context.getString(R.string.user_id));
        params.put("app", context.getString(R.string.app_key));

        return params;
    }
    public static Map<String, String> constructParamsAppWall(Context context) {
        // Repeats the base entries instead of calling constructParams(context), then adds the
        // fixed "request_type" value.
        Map<String, String> params = new HashMap<String, String>();

        params.put("aff", context.getString(R.string.aff_id));
        params.put("pub", context.getString(R.string.user_id));
        params.put("app", context.getString(R.string.app_key));
        params.put("request_type", "appwall");

        return params;
    }
}
