// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which can't be had here.
// MediaView is an empty frame where the real SDK would show the ad's image or video.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
