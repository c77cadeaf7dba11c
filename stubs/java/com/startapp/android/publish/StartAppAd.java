// Stand-in for the StartApp SDK's full-screen ad: no network, no screen; only reports.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.video.VideoListener;

import java.util.ArrayList;
import java.util.List;

public class StartAppAd implements Ad {
    /**
     * Only two of the SDK's ad modes exist in this stub.
     */
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private static final String READY_KEY = "StartAppAd.ready";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> held = new ArrayList<>();
    private AdMode mode = AdMode.AUTOMATIC;
    private VideoListener videoListener;
    private boolean ready;
    private boolean paused;

    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        this.mode = mode;
        post(() -> {
            ready = StartAppSDK.initialized;
            if (listener == null) return;
            if (ready) {
                listener.onReceiveAd(this);
            } else {
                listener.onFailedToReceiveAd(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd() {
        return showAd(null);
    }

    public boolean showAd(AdDisplayListener listener) {
        boolean shown = ready;
        ready = false;
        post(() -> {
            if (!shown) {
                if (listener != null) listener.adNotDisplayed(this);
                return;
            }
            if (listener != null) listener.adDisplayed(this);
            // The video listener hears completion as soon as the ad counts as shown, with no video
            // played, unlike the SDK.
            if (mode == AdMode.REWARDED_VIDEO && videoListener != null) videoListener.onVideoCompleted();
        });
        return shown;
    }

    public boolean onBackPressed() {
        return ready && showAd();
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** Lets callbacks held back while paused run. */
    public void onResume() {
        paused = false;
        for (Runnable r : held) main.post(r);
        held.clear();
    }

    /** From now on, posted callbacks wait for onResume. */
    public void onPause() {
        paused = true;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putBoolean(READY_KEY, ready);
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state != null) ready = state.getBoolean(READY_KEY, ready);
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (paused) {
                held.add(r);
            } else {
                r.run();
            }
        });
    }
}
