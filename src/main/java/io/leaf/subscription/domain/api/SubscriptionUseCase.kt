/*
 * Screen-level subscription operations layered on SubscriptionRepository. They cover the
 * simulated-restore-error dev toggle, turning a throwable into an AlertConfig, licence extension
 * and the prompt check. They also handle incoming intents and restore purchases with a Google
 * account.
 */
package io.leaf.subscription.domain.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.leaf.core.exception.domain.model.AlertConfig
import io.leaf.core.subscription.api.SubscriptionRepository
import io.leaf.core.subscription.model.RestoreResult
import io.leaf.core.subscription.model.Subscription

interface SubscriptionUseCase : SubscriptionRepository {
    fun setRestoreErrorSimulated(restoreErrorSimulated: Boolean)

    fun isRestoreErrorSimulated(): Boolean

    suspend fun buildAlertConfig(throwable: Throwable): AlertConfig

    suspend fun extendLicense(subscription: Subscription, days: Int): Pair<Long, Int>

    suspend fun shouldShowSubscriptionPrompt(): Boolean

    suspend fun canHandleIntent(intent: Intent?): Boolean

    suspend fun restorePurchases(account: GoogleSignInAccount): RestoreResult
}
