// Stand-in for the Facebook Audience Network SDK's NativeAdView: only its template type (height in dp).
package com.facebook.ads;

public class NativeAdView {
    public enum Type {
        HEIGHT_120(120);

        final int heightDp;

        Type(int heightDp) {
            this.heightDp = heightDp;
        }
    }
}
