// Stand-in for the StartApp SDK's banner view: no network; shows a plain "Ad" placeholder.
package com.startapp.android.publish.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.android.publish.StartAppSDK;

public class Banner extends FrameLayout {
    private BannerListener listener;
    private boolean requested;

    public Banner(Context context) {
        super(context);
    }

    /** The first listener set starts the banner's one load. */
    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
        // A banner never given a listener never loads in this stub, though the SDK's banner loads
        // by itself.
        if (listener == null || requested) return;
        requested = true;
        new Handler(Looper.getMainLooper()).post(this::answer);
    }

    private void answer() {
        if (!StartAppSDK.initialized) {
            if (listener != null) listener.onFailedToReceiveAd(this);
            return;
        }
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(v -> {
            if (listener != null) listener.onClick(this);
        });
        if (listener != null) listener.onReceiveAd(this);
    }
}
