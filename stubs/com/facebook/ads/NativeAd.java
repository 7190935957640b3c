// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which can't be had here.
// NativeAd "loads" a placeholder ad with fixed placeholder texts: loadAd() reports onAdLoaded to
// the listener in a post to the main thread, so callers can finish their setup after loadAd()
// returns. Registering a view does nothing; no clicks or impressions are tracked.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdTitle() {
        return "Sample ad";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }
}
