// Stand-in for the ad SDK's ad request and its builder (c_2.a_2, whose a() builds it). It carries
// nothing; see the README.
package com.google.android.gms.ads;

public class c_2 {
    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
