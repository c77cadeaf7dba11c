// Stand-in for the Google Mobile Ads SDK's banner view: no network; shows a plain "Ad" placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize size = AdSize.SMART_BANNER;
    private AdListener listener;
    private boolean waiting;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored, so the test devices it holds change nothing in this stub.
     */
    public void loadAd(AdRequest request) {
        waiting = true;
        if (!paused) main.post(this::answer);
    }

    /** Holds back an unanswered load until resume(). */
    public void pause() {
        paused = true;
        main.removeCallbacksAndMessages(null);
    }

    public void resume() {
        if (paused && waiting) main.post(this::answer);
        paused = false;
    }

    public void destroy() {
        waiting = false;
        main.removeCallbacksAndMessages(null);
        setOnClickListener(null);
        removeAllViews();
    }

    private void answer() {
        waiting = false;
        // An unset ad unit id gives onAdFailedToLoad(3) in this stub, where the SDK's loadAd
        // throws IllegalStateException instead.
        if (TextUtils.isEmpty(adUnitId)) {
            if (listener != null) listener.onAdFailedToLoad(3);
            return;
        }
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        removeAllViews();
        addView(label, new LayoutParams(px(size.widthDp), px(size.heightDp)));
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(v -> {
            if (listener != null) listener.onAdOpened();
        });
        if (listener != null) listener.onAdLoaded();
    }

    // Negative sizes are MATCH_PARENT (-1) and WRAP_CONTENT (-2) as they are.
    private int px(int dp) {
        return dp < 0 ? dp : Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
