package io.leaf.subscription.domain

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.instacart.library.truetime.TrueTime
import com.google.gson.Gson
import io.leaf.core.exception.domain.model.AlertConfig
import io.leaf.core.exception.domain.model.AlertType
import io.leaf.core.exception.domain.model.ApiException
import io.leaf.core.security.domain.api.SecurityDomain
import io.leaf.core.session.api.SessionProvider
import io.leaf.core.subscription.api.SubscriptionRepository
import io.leaf.core.subscription.model.RestoreResult
import io.leaf.core.subscription.model.Subscription
import io.leaf.core.subscription.model.SubscriptionInfo
import io.leaf.core.subscription.domain.model.error.NetworkException
import io.leaf.core.subscription.domain.model.error.SubscriptionException
import io.leaf.subscription.domain.api.SubscriptionGateway
import io.leaf.subscription.domain.api.SubscriptionUseCase
import io.whats.seen.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import live.cupcake.android.utils.storage.preference.StoredValue
import retrofit2.HttpException

class SubscriptionInteractor(
    private val subscriptionGateway: SubscriptionGateway,
    private val wasSubscriptionPromptShown: StoredValue<Boolean>,
    private val sessionProvider: SessionProvider,
    private val securityDomain: SecurityDomain,
    private val expirationDate: StoredValue<Long>,
    private val gson: Gson,
    private val context: Context,
    private val subscriptionRepository: SubscriptionRepository
) : SubscriptionUseCase, SubscriptionRepository {

    // When set, the next restore attempt fails with a debug exception
    private var restoreErrorSimulated = false

    override fun setRestoreErrorSimulated(restoreErrorSimulated: Boolean) {
        this.restoreErrorSimulated = restoreErrorSimulated
    }

    override fun isRestoreErrorSimulated(): Boolean {
        return restoreErrorSimulated
    }

    /**
     * Both known error kinds map to the NETWA alert type. Any other throwable is rethrown as a
     * RuntimeException, so callers should pass only errors produced by this class.
     */
    override suspend fun buildAlertConfig(throwable: Throwable): AlertConfig {
        return when (throwable) {
            is NetworkException -> {
                AlertConfig(
                    type = AlertType.NETWA,
                    title = throwable.title,
                    message = throwable.message
                )
            }
            is SubscriptionException -> {
                // A SubscriptionException built without server details has an empty title and
                // message, so the generic connection strings are shown instead.
                if (throwable.hasDetails)
                    AlertConfig(
                        type = AlertType.NETWA,
                        title = throwable.title,
                        message = throwable.message
                    )
                else
                    AlertConfig(
                        type = AlertType.NETWA,
                        title = context.getString(R.string.subscription_error_connection_title),
                        message = context.getString(R.string.subscription_error_connection_message)
                    )
            }
            else -> throw RuntimeException("Unknown subscription error")
        }
    }

    override suspend fun getSubscriptionStatus(expiresAt: Long): SubscriptionInfo {
        return subscriptionRepository.getSubscriptionStatus(expiresAt)
    }

    override suspend fun getSubscription(): Subscription {
        return subscriptionRepository.getSubscription()
    }

    /**
     * Returns the new expiry in epoch seconds paired with the profile limit. Example with days =
     * 30 and now = 1,000,000: an expiry of 900,000 is already past, so the result is 1,000,000 +
     * 2,592,000 = 3,592,000 with 4 profiles. An expiry of 1,200,000 gives 3,792,000 and keeps
     * maxProfiles.
     */
    override suspend fun extendLicense(subscription: Subscription, days: Int): Pair<Long, Int> {
        // TrueTime gives milliseconds, and dividing by 1000 puts now in the same seconds unit as
        // license.expiresAt.
        val now = TrueTime.now().time / 1000
        val currentExpiry = subscription.license.expiresAt

        val isExpired = currentExpiry < now

        val profilesAmount: Int
        val expiresAt = if (isExpired) {
            profilesAmount = 4
            now + TimeUnit.DAYS.toSeconds(days.toLong())
        } else {
            profilesAmount = subscription.license.maxProfiles
            currentExpiry + TimeUnit.DAYS.toSeconds(days.toLong())
        }

        // coroutineScope waits for both requests to finish. If either request fails, the other is
        // cancelled and the exception is rethrown before anything is returned.
        coroutineScope {
            launch { changeLicenseExpiration(expiresAt) }
            launch { changeMaxProfilesAmount(profilesAmount) }
        }

        return expiresAt to profilesAmount
    }

    override suspend fun updateExpirationDate(expiresAt: Long) {
        subscriptionRepository.updateExpirationDate(expiresAt)
    }

    /**
     * Returns true only on the first call. The flag is set on every call, so a second call returns
     * false even if the prompt was never displayed.
     */
    override suspend fun shouldShowSubscriptionPrompt(): Boolean {
        val shouldShow = !wasSubscriptionPromptShown.get()
        wasSubscriptionPromptShown.set(true)
        return shouldShow
    }

    override suspend fun canHandleIntent(intent: Intent?): Boolean {
        // A null intent is reported as unhandled and never reaches the package manager.
        intent ?: return false
        return context
            .packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .isNotEmpty()
    }

    private suspend fun changeLicenseExpiration(expiresAt: Long) {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // expiresAt is in seconds and SimpleDateFormat expects milliseconds. The text is formatted
        // in the device's default locale and time zone.
        val licenceEndedTime = format.format(expiresAt * 1000)
        val params: MutableMap<String, String> = sessionProvider.getDeviceParams()
        params["trial"] = "false"
        params["licenseEndedTime"] = licenceEndedTime
        // The signature is computed before "hash" is added, so it covers only the other fields.
        // Adding fields after this line would leave them unsigned.
        val hash = securityDomain.sign(params)
        params["hash"] = hash
        subscriptionGateway.updateLicenseExpiration(params)
    }

    private suspend fun changeMaxProfilesAmount(maxProfiles: Int) {
        val params: MutableMap<String, String> = sessionProvider.getDeviceParams()
        params["maxProfiles"] = maxProfiles.toString()
        val hash = securityDomain.sign(params)
        params["hash"] = hash
        subscriptionGateway.updateMaxProfiles(params)
    }

    override suspend fun restorePurchases(account: GoogleSignInAccount): RestoreResult {
        // The flag is cleared before the throw, so only one restore attempt fails.
        if (isRestoreErrorSimulated()) {
            setRestoreErrorSimulated(false)
            throw SubscriptionException("Debug exception", "This exception was thrown using debug console", true)
        }
        val result = restorePurchase(account)
        // The stored expiration changes only after a successful restore, because any failure has
        // already thrown.
        expirationDate.set(result.expiresAt)
        return result
    }

    private suspend fun restorePurchase(account: GoogleSignInAccount): RestoreResult {
        val params: MutableMap<String, String> = sessionProvider.getDeviceParams()
        // A missing ID token is sent as an empty string rather than omitted.
        params["jwt"] = account.idToken.orEmpty()
        val hash = securityDomain.sign(params)
        params["hash"] = hash
        return try {
            subscriptionGateway.restorePurchase(params)
        } catch (throwable: Throwable) {
            throw throwable.toDomainException()
        }
    }

    /**
     * Any parsing failure, or a null details field, is swallowed by runCatching. The result is
     * then an empty SubscriptionException with hasDetails false. Throwables other than
     * HttpException also produce that empty form, which buildAlertConfig turns into the
     * connection-error text.
     */
    private fun Throwable.toDomainException(): Exception {
        var title = ""
        var message = ""
        var hasDetails = false

        if (this is HttpException) {
            runCatching {
                val apiException = gson.fromJson(this.message(), ApiException::class.java)
                val details = apiException.details
                    ?: return@runCatching

                title = details.title ?: ""
                message = details.message ?: ""
                hasDetails = true
            }
        }
        return SubscriptionException(title, message, hasDetails)
    }
}
