/*
 * Builds the SDK's objects on demand: each provide function returns the cached instance of its
 * type or creates it, pulling dependencies through other provide functions. Instances are cached
 * per class in one map under one lock and are dropped by init. init must run first, because
 * creation reads the context from ShakeSession. Server-bound pieces exist only once a server URL
 * is set; the report builder is made fresh on each call, and view models live in a shared
 * ViewModelStore.
 */
package com.syvinor.shake.internal

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.syvinor.shake.ShakeInfo
import com.syvinor.shake.internal.domain.models.deviceinfo.DeviceInfo
import com.syvinor.shake.internal.shake.recording.ScreenRecorder
import com.syvinor.shake.internal.shake.theme.ShakeThemeLoader
import java.util.concurrent.Executors
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Creates each of the SDK's classes once, for the context given to init, and hands them out. */
object ServiceLocator {

    private val instances = HashMap<Class<*>, Any>()

    /**
     * The key is the type argument, so single<DatabaseDao> caches under DatabaseDao and not under
     * ShakeDatabase. create runs while the lock is held, and because JVM monitors are reentrant, a
     * create that calls other provide functions on the same thread can nest.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any> single(create: () -> T): T =
        synchronized(instances) { instances.getOrPut(T::class.java, create) as T }

    private fun context(): Context = ShakeSession.getContext()

    /** Starts a new set of instances for this application. */
    fun init(context: Context) {
        // Clearing first makes every later provide build anew with the new context, while objects
        // already handed out keep the old ones.
        synchronized(instances) { instances.clear() }
        ShakeSession.setContext(context.applicationContext)
    }

    fun provideConfigStore(): ConfigStore = ShakeSession.getConfiguration()

    fun provideDatabase(): DatabaseDao = single<DatabaseDao> { ShakeDatabase(context()) }

    fun provideUserRepository(): UserRepository = single<UserRepository> {
        // The lambda gives the API only while a server URL is set, and null otherwise.
        DefaultUserRepository(provideDatabase(), UserMapper()) { ShakeSession.getServerUrl()?.let { provideShakeApi() } }
    }

    fun provideUsageTracker() = single { UsageTracker(context(), provideConfigStore()) }

    fun provideSystemEventTracker() =
        single { SystemEventTracker(provideConfigStore(), provideDatabase(), Executors.newSingleThreadExecutor()) }

    /** The activity the user comes back to after "grab screenshot" is captured once it is drawn. */
    fun provideCurrentViewProvider(): CurrentViewProvider = single {
        CurrentViewProvider(provideConfigStore(), provideDatabase(), provideSystemEventTracker()) { activity ->
            if (ShakeSession.isScreenshotRequested()) activity.window.decorView.post { provideShakeController().grabScreenshot(activity) }
        }
    }

    fun provideTouchTracker() = single { TouchTracker(provideConfigStore(), provideDatabase()) }

    /** A new builder for each report, so one report's type, threads and data never reach the next. */
    fun provideShakeReportBuilder() = ShakeReportBuilder(
        provideConfigStore(), ShakeInfo(), DeviceInfo(context()), provideUsageTracker(), ActivityHistoryProvider(provideDatabase()),
        provideCurrentViewProvider(), LocalFilesCollector(), provideUserRepository()
    )

    /**
     * Gets the function itself, so each new report gets a fresh builder.
     */
    fun provideShakeController(): ShakeController = single { ShakeController(context(), ::provideShakeReportBuilder, provideTouchTracker()) }

    fun provideScreenRecorder(): ScreenRecorder = single {
        ScreenRecorder(context(), provideCurrentViewProvider()) { provideShakeController().onVideoRecorded(it) }
    }

    fun provideThemeLoader() = single { ShakeThemeLoader(context()) }

    fun provideShakeDetector() = single { ShakeDetector(provideShakeController()) }

    fun provideScreenshotDetector() = single { ScreenshotDetector(context(), provideShakeController()) }

    fun provideCrashReportStorage() = single { CrashReportStorage(context(), ReportSerializer()) }

    fun provideCrashDataBuilder() = single { CrashDataBuilder(context()) }

    /**
     * The callback flushes the remote queue, and does nothing while no server is set.
     */
    fun provideReportManager() = single { ReportManager(provideDatabase()) { provideShakeDataSource()?.flushQueue() } }

    /**
     * OkHttp runs application interceptors in the order added, so logging, passed last, sees the
     * headers that the earlier ones add.
     */
    private fun retrofit(vararg interceptors: Interceptor): Retrofit = Retrofit.Builder()
        .baseUrl(ShakeSession.getServerUrl())
        .client(OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private fun logging() = HttpLoggingInterceptor(NoOpHttpLogger()).setLevel(HttpLoggingInterceptor.Level.BODY)

    /**
     * No AuthInterceptor here: SessionManager is built on this API, and the ShakeApi's
     * AuthInterceptor is built on SessionManager.
     */
    fun provideAuthApi(): AuthApi = single<AuthApi> { retrofit(HeaderInterceptor(), logging()).create(AuthApi::class.java) }

    fun provideSessionManager() = single { SessionManager(provideAuthApi()) }

    fun provideShakeApi(): ShakeApi = single<ShakeApi> {
        retrofit(HeaderInterceptor(), AuthInterceptor(provideSessionManager()), logging()).create(ShakeApi::class.java)
    }

    /** Null while no server is set. */
    fun provideShakeDataSource(): ShakeDataSource? = ShakeSession.getServerUrl()?.let {
        single<ShakeDataSource> { RemoteShakeDataSource(provideShakeApi(), provideSessionManager(), provideDatabase(), provideUserRepository()) }
    }

    /**
     * Wraps the data source of the first call that finds a server; later calls get that cached use
     * case.
     */
    fun provideFetchTicketsUseCase() = provideShakeDataSource()?.let { single { FetchTicketsUseCase(it) } }

    /** The chat socket of the server; null while no server is set. */
    internal fun provideChatSocketClient() = provideFetchTicketsUseCase()?.let { fetch ->
        single { ChatSocketClient(ShakeSession.getSocketUrl(), ChatMessageListener(fetch), TicketsReconnectListener(fetch)) }
    }

    fun provideAppRegistrar(): AppRegistrar = single<AppRegistrar> { ApiAppRegistrar(provideShakeApi()) }

    internal fun provideReportBuilder() = single { ReportBuilder(provideTouchTracker(), provideReportManager()) }

    /**
     * One store for all screens, replaced by a new one after init.
     */
    fun provideViewModelStore() = single { ViewModelStore() }

    /** The screens' view models live in the shared store until Shake closes. */
    inline fun <reified T : ViewModel> provideViewModel(crossinline create: () -> T): T =
        ViewModelProvider(provideViewModelStore(), object : ViewModelProvider.Factory {
            // The factory is asked only when the store has no view model of class T, and create's
            // result is cast to the requested class.
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>) = create() as V
        })[T::class.java]
}
