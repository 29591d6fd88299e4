// Stand-in for the vendor's ad SDK: no ad network is reachable here; only the size the app asks
// for exists.
package com.inappertising.ads.ad;

public enum AdSize {
    SMART_BANNER
}
