/*
 * Stand-in for the Google ads service's ad request. There is no ad server to ask.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
