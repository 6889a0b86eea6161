/*
 * Wires the app's services by hand. Most services come from single, a Provider that builds its
 * value on the first get and returns that same value afterwards. Others are plain Providers that
 * build a new object on every get, or they are getters and lazy properties. Providers call each
 * other's get inside their builders, so the first request for the sync manager also builds the
 * model, server and order store it needs. AppContainer holds the one component the rest of the app
 * reads.
 */
package unnamed

import android.app.Application
import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.healthy.dip.authentication.ServerAuthRepository
import io.healthy.dip.dob.DobRepository
import io.healthy.dip.dob.ServerDobRepository
import io.healthy.dip.guides.RecentTestNewActivity
import io.healthy.dip.guides.RecentTestResultsActivity
import io.healthy.dip.history.DoctorsNoteRepository
import io.healthy.dip.history.EmptyDoctorsNoteRepository
import io.healthy.dip.history.ResultHistory
import io.healthy.dip.history.ResultHistoryViewFactory
import io.healthy.dip.history.ResultHistoryViewFactoryEmpty
import io.healthy.dip.support.FreshChatHelper
import io.healthy.dip.troubleshooting.TroubleshootingRepository
import io.healthy.dip.questionnaire.QuestionnaireRepository
import io.healthy.dip.questionnaire.QuestionnaireService
import io.healthy.dip.welcome.BaseWelcomeLobbyFragment
import io.healthy.urine.core.ExamSyncManager
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.Model
import javax.inject.Provider

/**
 * What the object graph is built from: the application.
 */
class AppModule(val application: Application)

/**
 * The app's object graph, plain Kotlin: each singleton is built once, on first use, and handed out
 * through a Provider.
 */
class AppComponent(val appModule: AppModule, parent: AppComponent?) {
    val application: Application = appModule.application
    val context: Context get() = application
    val appContext: Context get() = application

    private fun <T> single(create: () -> T) = object : Provider<T> {
        // lazy in its default mode is synchronized, so concurrent first gets still build only one
        // value; if create throws, nothing is cached and the next get tries again.
        private val value by lazy(create)
        override fun get() = value
    }

    val preferencesProvider: Provider<SessionInfo> = single { SessionInfo(application) }
    /**
     * One Model serves every consumer, since the state, store and model providers below all return
     * this provider.
     */
    val modelProvider: Provider<Model> = single { Model(PersistenceService(application)) }
    val analyticsProvider: Provider<Analytics> = single { Analytics() }
    /**
     * The file store is handed the SessionInfo singleton, so building the store first also builds
     * SessionInfo.
     */
    val serializerProvider: Provider<JsonFileStore> = single { JsonFileStore(application, preferencesProvider.get()) }
    val orderManagerProvider: Provider<OrderStore> = single {
        OrderStore(modelProvider.get(), analyticsProvider.get(), serializerProvider.get(), preferencesProvider.get(), ChatDependenciesFactory())
    }
    val appInfoProvider: Provider<AppInfoProvider> = single {
        AppInfoProvider(application, modelProvider.get(), preferencesProvider.get(), orderManagerProvider.get())
    }
    val appConfigurationProvider: Provider<AppConfiguration> = single { AppConfiguration(application) }
    val networkServiceProvider: Provider<NetworkService> = single { NetworkService(modelProvider.get()) }
    val serverProvider: Provider<Server> = single {
        Server(modelProvider.get(), networkServiceProvider.get(), appConfigurationProvider.get())
    }
    val syncManagerProvider: Provider<ExamSyncManager> = single {
        ExamSyncManager(modelProvider.get(), serverProvider.get(), orderManagerProvider.get(),
            DispatchersProvider(), appInfoProvider.get(), DelayProvider())
    }
    /** The partner the app runs for, as the client state holds it. */
    val partnerProvider: Provider<String> = Provider { modelProvider.get().state.clientState.partner }
    /** Creates the services the start needs before the first screen. */
    val startupDependencyProvider: Provider<AppInfoProvider> = Provider { resultHistoryProvider.get(); appInfoProvider.get() }
    /** The latest results; made at the start so that it hears of new results. */
    val resultHistoryProvider: Provider<ResultHistory> = single { ResultHistory(modelProvider.get(), serializerProvider.get()) }
    /**
     * The repository used is EmptyDoctorsNoteRepository, which is still handed the shared server.
     */
    val doctorsNoteRepositoryProvider: Provider<DoctorsNoteRepository> = single { EmptyDoctorsNoteRepository(serverProvider.get()) }
    /**
     * These getters alias existing providers, so each one returns the same singleton as the
     * provider it names.
     */
    val stateProvider: Provider<Model> get() = modelProvider
    val storeProvider: Provider<Model> get() = modelProvider
    val sessionInfoProvider: Provider<SessionInfo> get() = preferencesProvider
    val appUtilsProvider: Provider<AppInfoProvider> get() = appInfoProvider
    val orderStoreProvider: Provider<OrderStore> get() = orderManagerProvider
    val chatSupportProvider: Provider<ChatSupportProvider> = single {
        FreshChatHelper(modelProvider.get(), orderManagerProvider.get(), resultHistoryProvider.get(), appInfoProvider.get(), application)
    }
    val repositoryProvider: Provider<TroubleshootingRepository> = single { TroubleshootingRepositoryImpl(serverProvider.get()) }
    /**
     * The service builds its own QuestionnaireRepository here, separate from any made by
     * questionnaireRepositoryProvider.
     */
    val questionnaireServiceProvider: Provider<QuestionnaireService> = single {
        QuestionnaireService(serverProvider.get(), QuestionnaireRepository(serializerProvider.get()), orderManagerProvider.get())
    }
    val symptomsServiceProvider: Provider<QuestionnaireService> get() = questionnaireServiceProvider
    /** The eligibility questionnaire's repository; its of(kind) gives the others. */
    val questionnaireRepositoryProvider: Provider<QuestionnaireRepository> = Provider { QuestionnaireRepository(serializerProvider.get()) }
    /**
     * This is not wrapped in single, so every get makes a new RawStrings.
     */
    val stringsProvider: Provider<RawStrings> = Provider { RawStrings(application) }
    /**
     * This is a getter, not a provider: every read creates a new ServerDobRepository, though the
     * server it wraps is shared.
     */
    val dobRepository: DobRepository get() = ServerDobRepository(serverProvider.get())

    val analytics: Analytics get() = analyticsProvider.get()
    val jsonFileStore: JsonFileStore get() = serializerProvider.get()
    /**
     * These lazy properties are built once per component, like the singletons, but they are not
     * exposed as Providers.
     */
    val openingRepository by lazy { OpeningRepository(preferencesProvider.get(), modelProvider.get()) }
    val userRepository by lazy { ServerAuthRepository(serverProvider.get(), modelProvider.get()) }
    /**
     * This uses DispatcherProvider, whereas the sync manager and the welcome view model are given
     * DispatchersProvider.
     */
    val flowInitializationManager: FlowInitializationManager by lazy {
        FlowInitializationManagerImpl(modelProvider.get(), serverProvider.get(), DispatcherProvider(), orderManagerProvider.get(),
            preferencesProvider.get(), questionnaireServiceProvider.get(), appInfoProvider.get(), analytics)
    }

    fun getCrashReportingAdapter(): FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Each call makes a new AlertManager, so screens never share alert state.
     */
    fun alertManager() = AlertManager(application, analytics)

    fun chatTracker() = ChatTracker()

    fun resultHistoryViewFactory(context: Context): ResultHistoryViewFactory = ResultHistoryViewFactoryEmpty(
        modelProvider.get(), analytics, context, appInfoProvider.get(), preferencesProvider.get(), resultHistoryProvider.get())

    fun timer() = TimeoutTimer()

    /**
     * Each call builds a new QuestionnaireRepository before asking of for the symptoms kind.
     */
    fun symptomsRepository() = questionnaireRepositoryProvider.get().of(QuestionnaireRepository.Kind.SYMPTOMS)

    /** Fills the fields a screen declares for injection. */
    fun inject() = Unit

    /** Readies the graph for a screen; each singleton is built on its first use. */
    fun initialize() = Unit

    /**
     * Only analytics is set; the activity's other fields are left as they were.
     */
    fun inject(activity: RecentTestNewActivity) {
        activity.analytics = analytics
    }

    fun inject(activity: RecentTestResultsActivity) {
        activity.analytics = analytics
    }

    /**
     * Every field is set on each call, with a new AlertManager each time but the shared welcome
     * view model and singletons.
     */
    fun inject(fragment: BaseWelcomeLobbyFragment) {
        fragment.alertManager = alertManager()
        fragment.analytics = analytics
        fragment.jsonFileStore = serializerProvider.get()
        fragment.welcomeViewModel = welcomeViewModel
        fragment.model = modelProvider.get()
        fragment.preferences = preferencesProvider.get()
        fragment.appUtils = appInfoProvider.get()
        fragment.supportChatProvider = chatSupportProvider.get()
    }

    /**
     * Built once per component and shared by every welcome fragment injected from it; its first
     * use also builds the flow initialization manager.
     */
    private val welcomeViewModel by lazy {
        WelcomeViewModel(modelProvider.get(), orderManagerProvider.get(), appInfoProvider.get(), analytics, DispatchersProvider(), flowInitializationManager)
    }
}

/**
 * Holds the app's object graph, set once at start-up.
 */
object AppContainer {
    /**
     * Because it is lateinit, reading component before start-up assigns it throws; appComponent is
     * the same value under another name.
     */
    @JvmStatic
    lateinit var component: AppComponent

    val appComponent: AppComponent get() = component
}
