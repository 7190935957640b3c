/*
 * An Activity that only runs the base onCreate and sets no content view of its own.
 */
package com.lorlebex.antiviruslite.webfilter;

import android.app.Activity;
import android.os.Bundle;

public class WebSiteWarningActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
