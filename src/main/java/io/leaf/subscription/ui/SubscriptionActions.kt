/*
 * Click callbacks for the subscription screen; SubscriptionBinding wires each one to a single
 * view.
 */
package io.leaf.subscription.ui

interface SubscriptionActions {
    fun onBack()

    fun onSubscriptionDetails()

    fun onDevSettingsClicked()

    fun onBuyClicked()

    fun onWatchAdClicked()

    fun onRestoreClicked()
}
