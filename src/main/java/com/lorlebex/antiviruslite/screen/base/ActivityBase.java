package com.lorlebex.antiviruslite.screen.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.screen.ui.SettingActivity;
import com.lorlebex.antiviruslite.view.BubbleIconLayout;

/**
 * <h1>ActivityBase</h1>
 * <p/>
 * Base activity with a toolbar (ActionBar), an animated ad icon in the options menu
 * and fragment based screen switching.
 * Child activity sets up the toolbar in {@link #setupToolbar(Bundle, Toolbar)},
 * which is called from onCreate().
 * <p/>
 */

public abstract class ActivityBase extends AppCompatActivity {

    // screen management
    BaseFragment fragment = null;
    public int fragmentIndex = 0;
    public FragmentTransaction transaction;

    // toolbar
    protected Toolbar toolbar;

    private InterstitialAd interstitialAd;
    private LottieAnimationView adView;
    private BubbleIconLayout bubbleIcon;

    public ActivityBase() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Facebook interstitial ad, loaded when the menu ad icon is clicked
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        // Only onAdLoaded acts. It shows the interstitial and hides the bubble that the menu icon
        // click made visible.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Failures while showing the ad or scheduling the hide are dropped, so a bad ad
                // load cannot crash the activity.
                try {
                    interstitialAd.show();
                    // The bubble stays up for 1000 ms after the ad is shown, then is hidden.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            bubbleIcon.setVisibility(View.GONE);
                        }
                    }, 1000);
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bubbleIcon = (BubbleIconLayout) findViewById(R.id.Bubble_icon);
        // The bubble starts hidden. Only the ad icon click makes it visible.
        bubbleIcon.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        // Runs after setSupportActionBar, so subclasses get a configured action bar. adView is not
        // built yet at this point.
        setupToolbar(savedInstanceState, toolbar);


        // Animated ad icon shown in the options menu
        adView = new LottieAnimationView(this);
        adView.setAnimation("menu_ad.json");
        adView.loop(true);
        adView.setScale(0.5f);
        adView.playAnimation();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bubble is shown first and stays until onAdLoaded hides it, or until onStop
                // or back press does.
                bubbleIcon.setVisibility(View.VISIBLE);
                interstitialAd.loadAd();
            }
        });

    }

    /**
     * Called from onCreate() after the toolbar has been set as the support action bar.
     * Derived activity doesn't need to override onCreate().
     *
     * @param savedInstanceState it is the same savedInstanceState passed in from onCreate().
     * @param toolbar            Toolbar, aka action bar of the activity.
     */
    protected abstract void setupToolbar(Bundle savedInstanceState, Toolbar toolbar);


    /**
     * Replaces the content with a new fragment of the given screen type.
     * The index of the screen is kept and saved in onSaveInstanceState().
     *
     * @param screenType The type of screen to be shown.
     */
    public void showScreen(ScreenManager.ScreenType screenType) {
        ScreenManager.getInstance(this);
        fragment = ScreenManager.createFragment(screenType.ordinal());
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        // The ScreenType ordinal is kept here and saved under "CurrentFragment".
        fragmentIndex = screenType.ordinal();

        if (null != fragment) {
            transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is tagged with its getScreenName().
            transaction.replace(R.id.container_body, fragment, fragment.getScreenName());
            try {
                // Commits even after state was saved, so the screen change may be lost if the
                // activity is later restored.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ActivityBase", "ActivityBase.onDestroy()");

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // Written after super. Any exception here is only logged.
            outState.putInt("CurrentFragment", fragmentIndex);
        } catch (Exception e) {
            Log.d("ActivityBase", e.getMessage());
        }

    }


    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onStop() {
        // Stopping always hides the bubble, so it is never visible when the activity returns.
        if (bubbleIcon.getVisibility() == View.VISIBLE) {
            bubbleIcon.setVisibility(View.GONE);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes a visible bubble, and a later press leaves. The slide
        // transition is applied either way.
        if (bubbleIcon.getVisibility() == View.VISIBLE) {
            bubbleIcon.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
        }
        return value;
    }


    /**
     * Does nothing before onCreate has set the toolbar.
     */
    protected void setLogoVisible(boolean visible) {
        if (toolbar != null) {
            if (visible) {
                toolbar.setLogo(R.drawable.logo_home_page);
            } else {
                toolbar.setLogo(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Adds the animated ad view as item id 0, placed after the items from menu_main and always
        // shown in the bar.
        menu.add(Menu.NONE, 0, Menu.NONE, "Ad").setActionView(adView).setShowAsAction((MenuItem.SHOW_AS_ACTION_ALWAYS));
        return true;

    }

}
