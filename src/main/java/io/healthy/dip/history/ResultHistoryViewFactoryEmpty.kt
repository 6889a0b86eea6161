/*
 * Minimal view factory: the view is a blank View on the activity's base context, and the footer
 * shows the result's creation date.
 */
package io.healthy.dip.history

import android.app.Activity
import android.content.Context
import android.view.View

import androidx.annotation.Keep

import io.healthy.dip.R
import io.healthy.urine.model.Model

import java.util.Date

import unnamed.Analytics
import unnamed.AppInfoProvider
import unnamed.AppUtils
import unnamed.ResultsAdapter
import unnamed.SessionInfo

@Keep
class ResultHistoryViewFactoryEmpty(
    model: Model,
    analytics: Analytics,
    context: Context,
    appUtils: AppInfoProvider,
    preferences: SessionInfo,
    resultHistory: ResultHistory
) : ResultHistoryViewFactory(model, analytics, context, appUtils, preferences, resultHistory) {
    override fun createView(activity: Activity): View = View(activity.baseContext)

    /**
     * hideFooter true leaves the adapter untouched; otherwise it stores the raw createdAt millis,
     * sets the formatted date text and notifies so rows rebind.
     */
    override fun ResultsAdapter.initFooter(hideFooter: Boolean, createdAt: Long) {
        if (!hideFooter) {
            val dateFormatted = AppUtils.formatDate(Date(createdAt), context)
            this.footerDate = createdAt
            this.footerText = context.getString(R.string.results_portal_test_result_date, dateFormatted)
            this.notifyDataSetChanged()
        }
    }
}
