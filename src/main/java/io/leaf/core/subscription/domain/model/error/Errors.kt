/*
 * Exceptions carrying an alert title and message; SubscriptionException also flags whether details
 * exist.
 */
package io.leaf.core.subscription.domain.model.error

open class SubscriptionException(
    val title: String,
    override val message: String,
    val hasDetails: Boolean
) : Exception(message)

class NetworkException(val title: String, override val message: String) : Exception(message)
