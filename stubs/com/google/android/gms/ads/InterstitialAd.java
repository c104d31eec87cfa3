/*
 * Stand-in for the ad service's InterstitialAd: it contacts nothing and shows nothing. loadAd
 * makes it loaded at once (onAdLoaded runs); show() ends at once as a closed ad, so onAdClosed
 * runs and the ad must be loaded again.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) { }

    /** The stand-in serves no ad units. */
    public void setAdUnitId(String adUnitId) { }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
