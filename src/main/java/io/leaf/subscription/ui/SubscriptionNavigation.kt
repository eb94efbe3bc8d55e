/*
 * Typed navigation for the subscription destination. SubscriptionFragmentArgs reads
 * navigateHomeOnBack from a bundle. SubscriptionFragmentDirections builds NavDirections that pair
 * an action id with its argument bundle.
 */
package io.leaf.subscription.ui

import android.os.Bundle
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import io.whats.seen.R

// What Safe Args would generate from res/xml/main.xml.
data class SubscriptionFragmentArgs(val navigateHomeOnBack: Boolean = true) : NavArgs {
    /**
     * A missing key reads as true, matching the constructor default, so only an explicit false
     * changes the back behaviour.
     */
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            SubscriptionFragmentArgs(bundle.getBoolean("navigateHomeOnBack", true))
    }
}

class SubscriptionFragmentDirections private constructor() {
    private class Action(private val actionId: Int, private val arguments: Bundle) : NavDirections {
        override fun getActionId() = actionId

        override fun getArguments() = arguments
    }

    companion object {
        fun actionSubscriptionToMain(): NavDirections =
            Action(R.id.action_subscription_to_main, Bundle())

        /**
         * The title and message keys are the ones AlertFragment reads from its arguments.
         */
        fun actionSubscriptionToAlert(title: String, message: String): NavDirections =
            Action(R.id.action_subscription_to_alert, Bundle().apply {
                putString("title", title)
                putString("message", message)
            })
    }
}
