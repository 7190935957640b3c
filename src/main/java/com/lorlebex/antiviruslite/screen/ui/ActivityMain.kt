/*
 * Main activity that, on its first run with no stored app infos, sends an app-info analytics event
 * and starts ServiceDataCollector tagged with the app_install event. When the base class sets up
 * the toolbar, it shows the main screen. setToolbarColor switches the toolbar background according
 * to a safe flag.
 */
package com.lorlebex.antiviruslite.screen.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorlebex.antiviruslite.R
import com.lorlebex.antiviruslite.screen.base.ActivityBase
import com.lorlebex.antiviruslite.screen.base.ScreenManager
import com.lorlebex.antiviruslite.task.EventType
import com.lorlebex.antiviruslite.util.AnalyticsEvents
import com.lorlebex.antiviruslite.util.AppDataStore
import com.lorlebex.scheduler.ServiceDataCollector

class ActivityMain : ActivityBase() {

    private lateinit var analytics : FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(this)

        // The events are sent only when no stored app infos exist.
        if(AppDataStore.loadAllAppInfos().size == 0) {
            AnalyticsEvents.sendAppInfoEvent()
            // The service reads the event type as the enum's name string under the "event_name"
            // extra.
            startService(Intent(this, ServiceDataCollector::class.java).putExtra("event_name", EventType.app_install.name))
        }
        setLogoVisible(true)
    }

    override fun setupToolbar(savedInstanceState: Bundle?, toolbar: Toolbar?) {
        // Ignores the toolbar argument and only switches to the main screen.
        showScreen(ScreenManager.ScreenType.MainScreen)
    }

    /**
     * Looks the toolbar up on each call: dark_sky_blue when safe, mango otherwise.
     */
    fun setToolbarColor(isSafe: Boolean) {
        if (isSafe) {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(resources.getColor(R.color.dark_sky_blue))
        } else {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(resources.getColor(R.color.mango))
        }
    }
}
