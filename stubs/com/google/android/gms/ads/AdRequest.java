/*
 * Stand-in for the ad service's AdRequest (an ad service is not rebuilt here): an empty request,
 * made by AdRequest.Builder().build(). It contacts nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() { }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
