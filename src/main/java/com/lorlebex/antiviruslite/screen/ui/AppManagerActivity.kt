/*
 * Screen that lists the user apps stored in AppDataStore through AppListAdapter, with the toolbar
 * title showing how many there are. The list is loaded once in onCreate and handed to the adapter
 * before the adapter is attached to the RecyclerView. The toolbar's back icon finishes the
 * activity.
 */
package com.lorlebex.antiviruslite.screen.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import app.list.adapter.AppListAdapter
import com.lorlebex.antiviruslite.R
import com.lorlebex.antiviruslite.data.AppInfo
import com.lorlebex.antiviruslite.util.AppDataStore
import java.util.concurrent.CopyOnWriteArrayList

class AppManagerActivity : AppCompatActivity() {
    private var appInfos: List<AppInfo> = CopyOnWriteArrayList()
    private var adapter: AppListAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(tag, "######################## onCreate")
        setContentView(R.layout.activity_app_manager)
        // Loaded only here, so the list is not refreshed when the activity returns to the
        // foreground.
        appInfos = AppDataStore.loadUserAppInfos()
        // The count is the format argument of apps_scanned, and it is set before the toolbar
        // becomes the action bar.
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.apps_scanned, appInfos.size)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.toolbar_back_icon)
        setupRecyclerView()

    }

    private fun setupRecyclerView() {
        adapter = AppListAdapter(this)
        // The data is set before attaching, so the first layout shows it without any notify call.
        adapter!!.setAppInfos(appInfos)
        findViewById<RecyclerView>(R.id.app_recyclerview).adapter = adapter
        findViewById<RecyclerView>(R.id.app_recyclerview).layoutManager = LinearLayoutManager(this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, so all menu selections count as handled, even unmatched
        // ones.
        return true
    }

    private val tag = "AppManagerActivity"
}
