// Stand-in for the Facebook Audience Network SDK's NativeAdsManager: no network; every load just answers.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private Listener listener;

    /**
     * Context and count go unused here; the SDK asks the network for up to count ads.
     */
    public NativeAdsManager(Context context, String placementId, int count) {
        this.placementId = placementId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        main.post(() -> {
            if (listener == null) return;
            if (TextUtils.isEmpty(placementId)) {
                listener.onAdError(new AdError(1001, "Empty placement id"));
            } else {
                listener.onAdsLoaded();
            }
        });
    }

    public void loadAds(NativeAd.MediaCacheFlag flag) {
        loadAds();
    }
}
