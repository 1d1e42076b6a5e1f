// Stand-in for the ad SDK's ad listener: onAdLoaded() and onAdClosed() are the calls the app
// overrides. No ad service is reached; see the README.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
