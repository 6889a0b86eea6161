/*
 * Adds an options menu to the lobby container. The blood pressure item is made visible only when
 * the pre-scan flow state offers that option, and selecting it opens BloodPressureActivity with a
 * fade-out transition.
 */
package io.healthy.dip.lobby_container

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import io.healthy.dip.R
import io.healthy.dip.blood_pressure.BloodPressureActivity
import unnamed.AppLog

class LobbyContainerFragment: BaseLobbyContainerFragment() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.container_options_menu, menu)
        // If the option is not offered, the item keeps the visibility defined in the menu
        // resource.
        if(lobbyContainerVM.repository.state.preScanFlowState.hasBloodPressureOption){
            val item = menu.findItem(R.id.action_blood_pressure)
            item.isVisible = true
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false for any other item lets the activity or other fragments handle it.
        return when (item.itemId) {
            R.id.action_blood_pressure -> {
                AppLog.d("Showing blood pressure view")
                startActivity(Intent(activity, BloodPressureActivity::class.java))
                activity?.overridePendingTransition(R.anim.delay_without_animation, R.anim.fade_out)
                true
            }
            else -> false
        }
    }
}
