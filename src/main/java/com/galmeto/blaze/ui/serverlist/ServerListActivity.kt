/*
 * Lists the servers from the assets and returns the tapped one to the caller as RESULT_OK, with
 * the server under SELECTED_SERVER_KEY. It does not store the choice itself.
 */
package com.galmeto.blaze.ui.serverlist

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.mapps.jetvpn.ui.serverlist.ServerListViewModel

class ServerListActivity : AppCompatActivity() {

    private val serverListViewModel: ServerListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listView = ListView(this)
        setContentView(listView)
        // Each row reads "remarks (countryCode)", so a null country code prints as null.
        serverListViewModel.localServerList.observe(this) { servers ->
            listView.adapter = ArrayAdapter(
                this, android.R.layout.simple_list_item_1, servers.map { "${it.remarks} (${it.countryCode})" }
            )
            // servers is the list from the current emission, so the position indexes the list that
            // is shown.
            listView.setOnItemClickListener { _, _, position, _ ->
                setResult(RESULT_OK, Intent().putExtra(ServerListViewModel.SELECTED_SERVER_KEY, servers[position]))
                finish()
            }
        }
    }
}
