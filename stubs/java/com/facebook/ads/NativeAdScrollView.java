// Stand-in for the Facebook Audience Network SDK's native ad scroller: shows a plain "Ad" placeholder.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeAdScrollView extends FrameLayout {
    /**
     * The manager is ignored here; the SDK's scroller shows the ads that manager has loaded.
     */
    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        super(context);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        int height = Math.round(type.heightDp * getResources().getDisplayMetrics().density);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setBackgroundColor(Color.LTGRAY);
    }
}
