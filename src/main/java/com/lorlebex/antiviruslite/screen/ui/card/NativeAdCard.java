/*
 * Card that shows a native ad. bind inflates the layout hidden; later, bindAd fills the title,
 * media and call-to-action from a loaded NativeAd, makes the view visible and registers it for ad
 * clicks. bind must come before bindAd, because bindAd works on the view that bind created.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.lorlebex.antiviruslite.R;

public class NativeAdCard extends BaseCard {

    boolean showChoices;
    String adSource;
    boolean loaded;

    public NativeAdCard(Context ctx, boolean showChoices, String adSource) {
        super(ctx);
        this.showChoices = showChoices;
        this.adSource = adSource;
        loaded = false;
    }

    @Override
    protected View createView(Object data) {
        view = inflater.inflate(layoutId, null);
        // Kept hidden, so an empty ad slot takes no space until bindAd supplies content.
        view.setVisibility(View.GONE);
        return view;
    }

    public void bindAd(NativeAd ad) {
        view.setVisibility(View.VISIBLE);
        TextView adTitle = (TextView)view.findViewById(R.id.tv_nativeAdTitle);
        MediaView adMedia = (MediaView)view.findViewById(R.id.mv_nativeAdMedia);
        TextView adCallToAction = (TextView)view.findViewById(R.id.button_nativeAdCallToAction);

        // Setting the Text
        adCallToAction.setText(ad.getAdCallToAction());
        adCallToAction.setVisibility(View.VISIBLE);
        adTitle.setText(ad.getAdTitle());
        adMedia.setNativeAd(ad);

        ad.registerViewForInteraction(view);

        // Add the AdChoices icon
        LinearLayout adChoicesContainer = (LinearLayout)view.findViewById(R.id.ll_ad_label);
        // The AdChoices view is always built, but it is added at the front of the label container
        // only when showChoices is true.
        AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
        if (showChoices) {
            adChoicesContainer.addView(adChoicesView, 0);
        }
    }
}
