/*
 * Settings screen with a tinted status bar and a toolbar titled settings with a back icon. Tapping
 * the ignore row opens ActivityIgnore. The back icon finishes the activity.
 */
package com.lorlebex.antiviruslite.screen.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.RelativeLayout
import com.lorlebex.antiviruslite.R
import com.lorlebex.antiviruslite.util.WindowHelper

class SettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setupViews()
    }

    /**
     * Looks up views by id, so it must run after setContentView.
     */
    fun setupViews(){
        WindowHelper.setStatusBarTint(this, R.color.main_not_danger)
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.toolbar_back_icon)

        findViewById<RelativeLayout>(R.id.ignore_rl).setOnClickListener({
            startActivity(Intent(this@SettingActivity, ActivityIgnore::class.java))
        })
    }

    /**
     * Only home is acted on, and true is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }
}
