// Stand-in for Google Mobile Ads' MobileAds: initialisation contacts no server.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Returns at once and never calls the listener, unlike Google Mobile Ads.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
