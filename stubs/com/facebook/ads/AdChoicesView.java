// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which can't be had here.
// AdChoicesView is an empty row where the real SDK would show the AdChoices icon.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
