// Stand-in for the ad SDK's interstitial ad: a(c_2) loads it at once and fetches nothing, a() tells
// whether one is loaded, b() shows it, which here is over at once and calls the listener's c() as
// its close. See the README.
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    private a_2 listener;
    private boolean loaded;

    public g(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(c_2 request) {
        loaded = true;
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        loaded = false;
        if (listener != null) {
            listener.c();
        }
    }
}
