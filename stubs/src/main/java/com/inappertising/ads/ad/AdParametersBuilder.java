// Stand-in for the vendor's ad SDK: no ad network is reachable here, so no request is sent. The
// builder keeps the placement key (read back through AdParameters) and drops the other values.
package com.inappertising.ads.ad;

public class AdParametersBuilder {
    private String placementKey;

    public AdParametersBuilder setAppKey(String appKey) {
        return this;
    }

    public AdParametersBuilder setAffId(String affId) {
        return this;
    }

    public AdParametersBuilder setPlacementKey(String placementKey) {
        this.placementKey = placementKey;
        return this;
    }

    public AdParametersBuilder setPublisherId(String publisherId) {
        return this;
    }

    public AdParametersBuilder setMarket(String market) {
        return this;
    }

    public AdParametersBuilder setScaleToFit(boolean scaleToFit) {
        return this;
    }

    public AdParametersBuilder setSize(AdSize size) {
        return this;
    }

    public AdParametersBuilder setAge(int age) {
        return this;
    }

    public AdParametersBuilder setGender(AdParameters.Gender gender) {
        return this;
    }

    public AdParameters build() {
        return new AdParameters(placementKey);
    }
}
