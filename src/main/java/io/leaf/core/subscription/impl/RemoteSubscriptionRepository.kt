/*
 * Subscription data source. getSubscription queries the gateway with the session's device
 * parameters, and getSubscriptionStatus turns an expiry time into display state.
 * updateExpirationDate stores the expiry in the expiration_date value it shares with the use case.
 */
package io.leaf.core.subscription.impl

import android.content.Context
import androidx.core.content.ContextCompat
import io.leaf.core.session.api.SessionProvider
import io.leaf.core.subscription.api.SubscriptionRepository
import io.leaf.core.subscription.model.Subscription
import io.leaf.core.subscription.model.SubscriptionInfo
import io.leaf.subscription.domain.api.SubscriptionGateway
import io.whats.seen.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import live.cupcake.android.utils.storage.preference.StoredValue

class RemoteSubscriptionRepository(
    private val gateway: SubscriptionGateway,
    private val sessionProvider: SessionProvider,
    private val expirationDate: StoredValue<Long>,
    private val context: Context
) : SubscriptionRepository {

    override suspend fun getSubscription(): Subscription {
        return gateway.getSubscription(sessionProvider.getDeviceParams())
    }

    override suspend fun getSubscriptionStatus(expiresAt: Long): SubscriptionInfo {
        // expiresAt is in epoch seconds; multiplying by 1000 gives milliseconds for Date and the
        // clock, so 1000 becomes 1000000.
        val expiresAtMillis = expiresAt * 1000
        // Active only while the expiry lies in the future; an expiry of 0 or any past time is
        // inactive.
        val isActive = expiresAtMillis > System.currentTimeMillis()
        // Formatted in the default locale and time zone; the screen test builds the same
        // dd.MM.yyyy text to compare against.
        val expiration = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(expiresAtMillis))
        // The resource is resolved to an ARGB int here, so SubscriptionInfo.color holds a color
        // value, not a resource id.
        val color = if (isActive) R.color.subscription_active else R.color.subscription_inactive
        return SubscriptionInfo(isActive, expiration, ContextCompat.getColor(context, color))
    }

    override suspend fun updateExpirationDate(expiresAt: Long) {
        expirationDate.set(expiresAt)
    }
}
