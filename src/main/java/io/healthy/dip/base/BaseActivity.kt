/*
 * Holds appContext and analytics as lateinit fields, so reading either before a subclass sets it
 * throws. crashReportingAdapter stays null unless something assigns it, and then the creation log
 * line is skipped.
 */
package io.healthy.dip.base

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import unnamed.Analytics

/**
 * Base of the app's open screens. Subclasses set the fields before super.onCreate.
 */
open class BaseActivity : AppCompatActivity() {
    lateinit var appContext: Context
    lateinit var analytics: Analytics
    var crashReportingAdapter: FirebaseCrashlytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        crashReportingAdapter?.log("${javaClass.simpleName} created")
    }
}
