// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which can't be had here.
// InterstitialAd "loads" a placeholder ad: loadAd() reports onAdLoaded to the listener in a post
// to the main thread. show() displays nothing; it only says whether an ad had been loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean show() {
        return loaded;
    }
}
