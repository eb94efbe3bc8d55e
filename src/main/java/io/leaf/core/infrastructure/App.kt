/*
 * Builds the Koin object graph and starts the app. In appModule the singletons depend on one
 * another through get(): the shared Gson feeds the error interceptor and Retrofit's converter, and
 * the OkHttp client feeds Retrofit. The resulting gateway, the session provider and one
 * preferences file then feed the subscription repository and use case. App.onCreate starts Koin
 * first, then loads or creates the device user and installs its session. The session must be in
 * place before anything asks for device parameters. Only after that does onCreate start time sync
 * and set remote-config defaults.
 */
package io.leaf.core.infrastructure

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.instacart.library.truetime.TrueTime
import io.leaf.core.error.mapper.ErrorMapper
import io.leaf.core.network.interceptor.ErrorInterceptor
import io.leaf.core.security.domain.api.SecurityDomain
import io.leaf.core.security.impl.HashSecurityDomain
import io.leaf.core.session.api.SessionProvider
import io.leaf.core.session.domain.model.Session
import io.leaf.core.session.impl.DeviceSessionProvider
import io.leaf.core.subscription.api.SubscriptionRepository
import io.leaf.core.subscription.impl.RemoteSubscriptionRepository
import io.leaf.core.user.domain.model.User
import io.leaf.subscription.domain.SubscriptionInteractor
import io.leaf.subscription.domain.api.SubscriptionGateway
import io.leaf.subscription.domain.api.SubscriptionUseCase
import io.whats.seen.R
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread
import live.cupcake.android.utils.BuildInfo
import live.cupcake.android.utils.PermissionChecker
import live.cupcake.android.utils.storage.preference.StoredValue
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val appModule = module {
    single { Gson() }
    single {
        val context = androidContext()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Infix and binds tighter than !=, so this reads as (flags and FLAG_DEBUGGABLE) != 0; any
        // set bit marks the build as debug.
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        BuildInfo(info.versionName.orEmpty(), if (debuggable) "debug" else "release", info.packageName)
    }
    single<SessionProvider> { DeviceSessionProvider(androidContext(), get()) }
    single<SecurityDomain> { HashSecurityDomain() }
    single { PermissionChecker(androidContext(), listOf(Manifest.permission.GET_ACCOUNTS)) }
    // Koin resolves by type, so this Long carries the DELAY_BEFORE_PROMPT qualifier and must be
    // fetched with the same named(...) key.
    single(named("DELAY_BEFORE_PROMPT")) { 1500L }
    single { FirebaseRemoteConfig.getInstance() }
    single {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(androidContext().getString(R.string.google_client_id))
            .build()
        GoogleSignIn.getClient(androidContext(), options)
    }
    single {
        val errorMapper = ErrorMapper(androidContext(), androidContext().getString(R.string.support_link))
        // Every response passes through ErrorInterceptor, which gets the shared Gson and an
        // ErrorMapper holding the support_link text; CoreTest shows how it rewrites error bodies.
        OkHttpClient.Builder().addInterceptor(ErrorInterceptor(get(), errorMapper)).build()
    }
    single {
        // Relative paths in the gateway's annotations resolve against api_url, and reply bodies
        // are parsed by the shared Gson singleton.
        Retrofit.Builder()
            .baseUrl(androidContext().getString(R.string.api_url))
            .client(get())
            .addConverterFactory(GsonConverterFactory.create(get()))
            .build()
            .create(SubscriptionGateway::class.java)
    }
    single { androidContext().getSharedPreferences("subscription", Context.MODE_PRIVATE) }
    // Bound once under a name so the repository and the use case share one expiration_date value,
    // which reads 0L while nothing is stored.
    single(named("expiration_date")) { StoredValue(get(), "expiration_date", 0L) }
    single<SubscriptionRepository> {
        RemoteSubscriptionRepository(get(), get(), get(named("expiration_date")), androidContext())
    }
    // The prompt flag is made inline rather than bound, under the key subscription_prompt_shown in
    // the same preferences file, reading false until set.
    single<SubscriptionUseCase> {
        SubscriptionInteractor(
            get(), StoredValue(get(), "subscription_prompt_shown", false), get(), get(),
            get(named("expiration_date")), get(), androidContext(), get()
        )
    }
}

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin allows one started context at a time, and everything below calls get(), so
        // startKoin must come first; the tests call stopKoin between cases.
        val koin = startKoin {
            androidContext(this@App)
            modules(appModule)
        }.koin
        val user = loadUser(koin.get())
        // The stored checksum becomes uhash, and the vendor id fills both identifierForVendor and
        // userId.
        koin.get<SessionProvider>().session =
            Session(user.checksum, user.identifierForVendor, user.identifierForVendor)
        // TrueTime initialisation does blocking network work, so it runs on its own thread and
        // onCreate does not wait for it.
        thread { TrueTime.build().initialize() }
        // These defaults answer remote-config reads until fetched values exist: payments_app_id
        // names the app the buy button looks for, and both flags start true.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf(
                "payments_app_id" to "io.leaf.payments",
                "should_show_payments_link" to true,
                "should_show_watch_ad" to true
            )
        )
    }

    /** The device's user, kept in filesDir/user.pb; made on first start. */
    private fun loadUser(securityDomain: SecurityDomain): User {
        val file = File(filesDir, "user.pb")
        // An existing file wins, so the vendor id and checksum stay the same across launches;
        // parseFrom reads the protobuf bytes written below.
        if (file.exists()) return file.inputStream().use { User.parseFrom(it) }
        val identifierForVendor = UUID.randomUUID().toString()
        // On first start a random UUID is signed; with HashSecurityDomain the checksum is the
        // SHA-256 hex of the text identifierForVendor=<uuid>.
        val user = User.newBuilder()
            .setIdentifierForVendor(identifierForVendor)
            .setChecksum(securityDomain.sign(mapOf("identifierForVendor" to identifierForVendor)))
            .build()
        file.outputStream().use { user.writeTo(it) }
        return user
    }
}
