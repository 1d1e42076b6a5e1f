// Stand-in for the ad SDK's ad listener, under the name the app calls: a() is "loaded", c() is
// "closed". No ad service is reached; see the README.
package com.google.android.gms.ads;

public abstract class a_2 {
    public void a() {
    }

    public void c() {
    }
}
