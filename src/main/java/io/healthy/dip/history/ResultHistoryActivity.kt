/*
 * Hosts the result history fragment in a single container and routes back presses between leaving
 * the activity and popping fragments.
 */
package io.healthy.dip.history

import android.os.Bundle
import android.widget.FrameLayout

import androidx.fragment.app.commit

import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity

import unnamed.ResultHistoryFragment

class ResultHistoryActivity : BaseSecuredActivity() {

    lateinit var fragmentContainer: FrameLayout

    /**
     * With the history fragment on top, back finishes with a vertical slide-out; any other
     * fragment on top is popped from the back stack instead.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentById(fragmentContainer.id) is ResultHistoryFragment) {
            finish()
            overridePendingTransition(R.anim.activity_slide_no_out, R.anim.activity_slide_vert_out)
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        // Set before anything reads it, since onBackPressed needs its id.
        fragmentContainer = findViewById(R.id.fl_fragment_container)
        // A re-created screen keeps the fragment the framework restored.
        if (savedInstanceState == null) supportFragmentManager.commit {
            add(fragmentContainer.id, ResultHistoryFragment())
        }
    }
}
