/*
 * Plan carried by Information: free or premium.
 */
package io.leaf.core.subscription.domain.model

enum class SubscriptionPlan { FREE, PREMIUM }
