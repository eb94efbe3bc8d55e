/*
 * Subscription model parts: plan information shown by details, the licence, product ids, the
 * display state from getSubscriptionStatus, and a restore result.
 */
package io.leaf.core.subscription.model

import io.leaf.core.subscription.domain.model.SubscriptionPlan

data class Information(val title: String, val message: String, val plan: SubscriptionPlan)

/** expiresAt is in epoch seconds; 0 means no licence. */
data class License(val expiresAt: Long, val maxProfiles: Int)

data class Product(val id: String)

data class SubscriptionInfo(val isActive: Boolean, val expiration: String, val color: Int)

data class RestoreResult(val expiresAt: Long, val profilesAmount: Int)
