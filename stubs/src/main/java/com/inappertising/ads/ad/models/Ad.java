// Stand-in for the vendor's ad SDK: no ad network is reachable here, so no ad is ever loaded and
// this type only describes what the app reads from one.
package com.inappertising.ads.ad.models;

public interface Ad {
    String getKey(int index);

    String getName();
}
