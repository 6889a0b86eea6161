/*
 * Sets up the dip application when the process starts. It builds a dependency component and takes
 * the shared model, sync manager, server, analytics and preferences from it, then wires logging
 * and crash reporting, moves old preference values into model state and starts exam syncing. A
 * nested lifecycle tracker logs each activity transition, maps known screens to analytics events
 * and saves a timestamp on every pause. On the next resume it uses that timestamp to decide
 * whether the app sat idle long enough to send the user back to the opening screen. The tracker
 * reads its dependencies from the global component in its init block, so it can only be built
 * after initialize has published that component.
 */
package io.healthy.dip

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.healthy.dip.opening.OpeningActivity
import io.healthy.urine.core.ExamSyncManager
import io.healthy.urine.model.Exam
import io.healthy.urine.model.Model
import io.healthy.urine.model.examsDirectory
import io.healthy.urine.model.reducers.Actions
import java.util.Locale
import org.json.JSONObject
import unnamed.AnalyticsEvent
import unnamed.Analytics
import unnamed.AppComponent
import unnamed.AppConfiguration
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppLog
import unnamed.AppMetadata
import unnamed.AppModule
import unnamed.AppUtils
import unnamed.CrashlyticsLogSink
import unnamed.DisplayUtils
import unnamed.JsonFileStore
import unnamed.LogEvent
import unnamed.LogcatLogger
import unnamed.Logger
import unnamed.Logs
import unnamed.MonitoringLogger
import unnamed.CurrentOrder.ExamStatus
import unnamed.OrderStore
import unnamed.SessionInfo
import unnamed.Server
import unnamed.ServerLogWriter

/**
 * The class is abstract, so a concrete subclass is the Application actually run. The lateinit
 * fields below are assigned in initialize, and reading one before that throws
 * UninitializedPropertyAccessException.
 */
abstract class BaseDipApplication: Application() {
    lateinit var model: Model
    lateinit var syncManager: ExamSyncManager
    lateinit var server: Server
    lateinit var analytics: Analytics
    lateinit var preferences: SessionInfo
    lateinit var appConfiguration : AppConfiguration
    lateinit var lifecycleTracker : ActivityLifecycleTracker
    companion object
    /**
     * initialize creates a fresh instance on each call and unregisters the previous one first, so
     * only one tracker receives callbacks at a time.
     */
    class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
        lateinit var analytics: Analytics
        lateinit var serializer: JsonFileStore

        lateinit var preferences: SessionInfo
        lateinit var orderManager: OrderStore

        /**
         * Resolves everything from AppContainer.component, which initialize assigns before it
         * constructs this tracker.
         */
        init {
            val globalComponent = AppContainer.component
            val model = globalComponent.modelProvider.get()

            analytics = globalComponent.analyticsProvider.get()
            serializer = globalComponent.serializerProvider.get()
            preferences = globalComponent.preferencesProvider.get()
            orderManager = globalComponent.orderManagerProvider.get()
            val partner = globalComponent.partnerProvider.get()
        }

        /**
         * Matches on the simple class name rather than the type, so renaming an activity class
         * drops its analytics event. Any name not listed returns null, and then no event is
         * tracked.
         */
        fun Activity.getActivityEvent() = when (this::class.java.simpleName) {
            "ConsentActivity" -> AnalyticsEvent.ACTIVITY_CONSENT
            "AnalysisActivity" -> AnalyticsEvent.ACTIVITY_ANALYSIS
            "TroubleshootingActivity" -> AnalyticsEvent.ACTIVITY_TROUBLESHOOTING
            "CameraActivity" -> AnalyticsEvent.ACTIVITY_CAMERA
            "InstructionsActivity" -> AnalyticsEvent.ACTIVITY_INSTRUCTION
            "SupportActivity" -> AnalyticsEvent.ACTIVITY_SUPPORT
            "ResultsActivity" -> AnalyticsEvent.ACTIVITY_RESULTS
            "ResultHistoryActivity" -> AnalyticsEvent.ACTIVITY_RESULT_HISTORY
            else -> null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            AppLog.verbose("Activity ${activity::class.java.simpleName} created")
            Logger.log(LogEvent("ACTIVITY Created", mapOf("ACTIVITY" to activity::class.java.simpleName)))
        }

        override fun onActivityDestroyed(activity: Activity) =
                AppLog.verbose("Activity ${activity::class.java.simpleName} destroyed")

        /**
         * Writes the pause time to activityTimestamp.json, which onActivityResumed reads back to
         * measure how long the app was inactive.
         */
        override fun onActivityPaused(activity: Activity) {
            AppLog.verbose("Activity ${activity::class.java.simpleName} paused")
            serializer.saveJson(JSONObject().put("value", System.currentTimeMillis()), fileName = "activityTimestamp.json")
        }

        override fun onActivityResumed(activity: Activity) {
            AppLog.verbose("Activity ${activity::class.java.simpleName} resumed")
            // A missing file or a value that is not a JSONObject yields null, meaning no earlier
            // pause is known.
            val lastActive = (serializer
                    .readJson(fileName = "activityTimestamp.json") as? JSONObject)
                    ?.getLong("value")
            // The splash and opening screens never trigger a reset, so resuming the
            // OpeningActivity started below cannot reset again.
            val resetAllowed = if (activity::class.java.simpleName in listOf("SplashActivity", "OpeningActivity")) false else true
            val timeSinceActive = System.currentTimeMillis() - (lastActive ?: 0)
            // With no recorded pause the app is never idle. The limit is 10800000 ms (3 hours)
            // while the current order is CLIENT_PENDING_PCP, otherwise 900000 ms (15 minutes). For
            // example, a resume 20 minutes after a pause gives 1200000, which exceeds 900000, but
            // is below 10800000 when the order is pending.
            val idleTooLong = if (lastActive == null) false else
                    timeSinceActive >
                            (if (orderManager.currentOrder?.status == ExamStatus.CLIENT_PENDING_PCP)
                                10800000L
                            else 900000L)

            // Idle for too long: restart from the opening screen
            if (idleTooLong && !AppUtils.run { preferences.isActive() } && !preferences.isPastIdleLimit() &&
                    resetAllowed) {
                AppLog.warn("More than 15 minutes passed since active")
                analytics.track(AnalyticsEvent.ACTIVITY_IDLE_RESET, immediate = true)
                // The opening screen starts in a new task and the resumed activity is finished, so
                // the stale screen is removed from its stack.
                val intent = Intent(activity, OpeningActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                activity.finish()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
                AppLog.verbose("Activity ${activity::class.java.simpleName} instance saved")

        /**
         * Mapped screens report trackScreen when they become visible here and a plain track call
         * when onActivityStopped hides them.
         */
        override fun onActivityStarted(activity: Activity) {
            val message = "Activity ${activity::class.java.simpleName} started"
            AppLog.verbose(message)
            FirebaseCrashlytics.getInstance().log(message)
            activity.getActivityEvent()?.let { eventName ->
                analytics.trackScreen(eventName, trackPrevious = null)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            AppLog.verbose("Activity ${activity::class.java.simpleName} stopped")
            activity.getActivityEvent()?.let { eventName ->
                analytics.track(eventName)
            }
        }
    }

    /**
     * Can run more than once: the isInitialized checks unregister callbacks from an earlier run so
     * they are not registered twice. Order matters here. The component is published before
     * anything reads it, logging is configured before model.load, and migration runs after load so
     * it updates the loaded state.
     */
    fun initialize() {
        if (::lifecycleTracker.isInitialized) unregisterActivityLifecycleCallbacks(lifecycleTracker)
        if (::appConfiguration.isInitialized) unregisterActivityLifecycleCallbacks(appConfiguration.lifecycleCallbacks)

        FirebaseCrashlytics.getInstance()

        // Must be set before AppLog.tag and LogcatLogger read the global context a few steps
        // below.
        AppContextHolder.globalContext = applicationContext
        val component = AppComponent(AppModule(this), null)
        AppContainer.component = component
        model = component.modelProvider.get()
        syncManager = component.syncManagerProvider.get()
        server = component.serverProvider.get()
        analytics = component.analyticsProvider.get()
        preferences = component.preferencesProvider.get()
        val startupDependency = component.startupDependencyProvider.get()
        appConfiguration = component.appConfigurationProvider.get()
        AppLog.tag = AppContextHolder.globalContext.getString(R.string.app_name)
        AppLog.loggers = arrayListOf(LogcatLogger(AppContextHolder.globalContext))
        // Logger events go to both backends: Crashlytics and a monitoring logger that writes
        // through the server and model.
        Logger.backends = listOf(CrashlyticsLogSink(FirebaseCrashlytics.getInstance()), MonitoringLogger(ServerLogWriter(server, model)))
        model.load()
        // Copies values still held in the old preference stores into model state. SuccessCounter
        // is passed as null when absent, so a missing counter stays distinct from a stored 0.
        // isConsented falls back to true.
        model.dispatchAndSave(
                Actions.MigratePreferenceData(
                        preferences.getString("AccessToken"),
                        preferences.getString("patientId"),
                        if (preferences.encryptedPrefs.contains("SuccessCounter"))
                            preferences.getInt("SuccessCounter", 0)
                        else null,
                        preferences.getString("PhoneNumber"),
                        preferences.getString("GeneratedId"),
                        preferences.getString("firebaseId"),
                        preferences.getString("Partner"),
                        when {
                            // The plain store wins over the encrypted one when both hold
                            // symptomsExpirationHours. Because contains is checked first, the
                            // default 6 is never returned, and a key missing from both gives null.
                            preferences.plainPrefs.contains("symptomsExpirationHours") ->
                                preferences.plainPrefs.getInt("symptomsExpirationHours", 6)
                            preferences.encryptedPrefs.contains("symptomsExpirationHours") ->
                                preferences.encryptedPrefs.getInt("symptomsExpirationHours", 6)
                            else -> null
                        },
                        preferences.getBoolean("ShowInAppReview", default = false),
                        preferences.getString("ConsentUrl"),
                        preferences.getString("TermsUrl"),
                        preferences.getString("PrivacyUrl"),
                        preferences.getString("FaqUrl"),
                        preferences.getString("SurveyUrl"),
                        preferences.getString("SupportEmail"),
                        preferences.getString("SupportNumber"),
                        preferences.getBoolean("isConsented", default = true)),
                Actions.MigrateDataStoreKeys
        )
        // Cleanup old prefs that migrated to new model state
        preferences.run {
            // This list must match the keys migrated above. Each key is removed from both stores
            // so the old copies no longer linger, and any new migrated key needs an entry here
            // too.
            listOf("AccessToken", "patientId", "SuccessCounter",
                    "PhoneNumber", "GeneratedId", "firebaseId",
                    "Partner", "symptomsExpirationHours",
                    "ShowInAppReview", "ConsentUrl", "TermsUrl",
                    "PrivacyUrl", "FaqUrl", "SurveyUrl",
                    "SupportEmail", "SupportNumber", "isConsented")
                    .forEach { key ->
                        AppUtils.run { encryptedPrefs.remove(key) }
                        AppUtils.run { plainPrefs.remove(key) }
                    }
        }
        // Runs after migration, so the globalId recorded reflects the migrated state.
        FirebaseCrashlytics.getInstance().run {
            setCustomKey("buildType", BuildConfig.BUILD_TYPE)
            setCustomKey("Global Id", model.state.clientState.globalId)
        }
        with(analytics) {
            superProperties.add("Product" to "dip")
            setPartner(model.state.clientState.partner)
            setGlobalId(model.state.clientState.globalId)
            val displayScale = DisplayUtils.fontScale(this@BaseDipApplication)
            // Font scale is added as a super property only when it is positive.
            if (displayScale > 0) superProperties.add("Font Scale" to displayScale)
            superProperties.add("App Variant" to "dip_e2e")
            superProperties.add("Algo Version" to "2291")
            track(AnalyticsEvent.LOCALIZATION,
                    Locale.getDefault().toString())
        }
        // also registers the new tracker and keeps it in the field, which the next initialize uses
        // to unregister it.
        lifecycleTracker = ActivityLifecycleTracker().also(this::registerActivityLifecycleCallbacks)
        registerActivityLifecycleCallbacks(appConfiguration.lifecycleCallbacks)
        with(syncManager) {
            // Clean up the exams directory when there is nothing left to sync
            if (successfulExams.isEmpty() && sterileExams.isEmpty() && pendingImages.isEmpty()) {
                // deleteRecursively returns false if any file could not be removed. That failure
                // is only logged, and startup continues to the sync step.
                if (Exam.examsDirectory.deleteRecursively()) {
                    Logs.info("Exams directory was cleaned up")
                } else {
                    Logger.logError(LogEvent("Couldn't clean up exams directory"))
                }
            }
            // isReady is set only after the exams directory cleanup, and before syncQueue is
            // called.
            isReady = true
            // Starts processing the sync queue only after isReady has been set.
            syncQueue(null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // AppMetadata is assigned before initialize, so it is already in place throughout setup.
        AppUtils.appMetadata = AppMetadata()
        initialize()
    }
}
