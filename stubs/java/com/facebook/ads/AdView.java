// Stand-in for the Facebook Audience Network SDK's banner view: no network; shows a plain "Ad" placeholder.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final AdSize size;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        this.size = size;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Any non-empty placement id succeeds on the next main-looper turn. The real SDK fetches over
     * the network and can also fail with no fill or network errors.
     */
    public void loadAd() {
        main.post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                if (listener != null) listener.onError(this, new AdError(1001, "Empty placement id"));
                return;
            }
            TextView label = new TextView(getContext());
            label.setText("Ad");
            label.setGravity(Gravity.CENTER);
            int height = Math.round(size.heightDp * getResources().getDisplayMetrics().density);
            removeAllViews();
            addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            setBackgroundColor(Color.LTGRAY);
            setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        setOnClickListener(null);
        removeAllViews();
    }
}
