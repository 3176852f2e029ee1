// Stand-in for the ad service's request: carries nothing, as AdView (also a stand-in) loads no ads.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
