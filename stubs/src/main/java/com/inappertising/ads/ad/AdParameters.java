// Stand-in for the vendor's ad SDK: no ad network is reachable here. Holds the placement key, the
// only parameter the app reads back; AdParametersBuilder builds it.
package com.inappertising.ads.ad;

public class AdParameters {
    public enum Gender {
        MALE, FEMALE
    }

    private final String placementKey;

    AdParameters(String placementKey) {
        this.placementKey = placementKey;
    }

    public String getPlacementKey() {
        return placementKey;
    }
}
