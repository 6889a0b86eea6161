/*
 * Base for building result history screens from shared model, analytics, session and history data;
 * subclasses supply the view and the adapter footer. The recycler setup builds a ResultsAdapter
 * from the urine result items, decides editability from the history's currentItem() timestamp,
 * then has the subclass fill the footer before attaching the adapter.
 */
package io.healthy.dip.history

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import io.healthy.urine.model.Model

import unnamed.AppLog
import unnamed.Analytics
import unnamed.AppInfoProvider
import unnamed.ResultsAdapter
import unnamed.SessionInfo

@Keep
abstract class ResultHistoryViewFactory(
    val model: Model,
    val analytics: Analytics,
    val context: Context,
    val appUtils: AppInfoProvider,
    val preferences: SessionInfo,
    val resultHistory: ResultHistory
) {

    abstract fun createView(activity: Activity): View

    abstract fun ResultsAdapter.initFooter(hideFooter: Boolean, createdAt: Long)

    fun inflateView(@LayoutRes layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, null)

    fun RecyclerView.initUrineResultsRecycler(
        canEdit: Boolean = true,
        hideFooter: Boolean = false
    ) {
        val urineResultHistory = resultHistory.urineResult
        if (urineResultHistory == null) {
            error("Trying to set urine results recycler, but it's null")
        } else {
            AppLog.v("Has urine result $urineResultHistory")

            // Milliseconds elapsed since 72 hours after the result
            val millisSinceEditable = resultHistory.currentItem().timestamp()?.let {
                it + (72 * 3600 * 1000)
            }?.let {
                System.currentTimeMillis() - it
            }

            val adapter = ResultsAdapter(
                model,
                appUtils,
                millisSinceEditable != null && millisSinceEditable >= 0 && canEdit,
                urineResultHistory.items
            )

            adapter.initFooter(hideFooter, urineResultHistory.createdAt)
            this.adapter = adapter
        }
    }
}
