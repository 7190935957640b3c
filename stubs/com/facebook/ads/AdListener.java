// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which can't be had here.
// AdListener receives the load callbacks of the placeholder ads.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
