/*
 * Hosts the scan screen. The base activity calls setupToolbar during onCreate; it sets a back
 * button that finishes with a slide animation, hides the toolbar and shows ScanScreen through
 * showScreen.
 */
package com.lorlebex.antiviruslite.screen.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.screen.base.ActivityBase;
import com.lorlebex.antiviruslite.screen.base.ScreenManager;

/**
 * <h1>ActivityScan</h1>
 * <p/>
 * Shows the scan screen; its toolbar is hidden.
 */

public class ActivityScan extends ActivityBase {
    @Override
    protected void setupToolbar(Bundle savedInstanceState, Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.btn_back_main);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // The navigation button above stays configured but is not visible while the toolbar is
        // gone, so leaving goes through onBackPressed in ActivityBase.
        toolbar.setVisibility(View.GONE);

        // Show the scan screen
        showScreen(ScreenManager.ScreenType.ScanScreen);


    }


}
