/*
 * Looks up the subscription screen's views once, at construction. When given the actions variable,
 * it wires six click listeners to SubscriptionActions callbacks.
 */
package io.leaf.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import io.leaf.BR
import io.leaf.subscription.ui.SubscriptionActions
import io.whats.seen.R

// Binding of res/layout/subscription.xml, as the data-binding compiler would generate it.
class SubscriptionBinding(root: View) : ViewDataBinding(null, root, 0) {
    /**
     * Each lookup uses !!, so constructing this binding on a layout missing any of these ids
     * throws at once.
     */
    val subscriptionValidity = root.findViewById<TextView>(R.id.subscription_validity)!!
    val profilesAmount = root.findViewById<TextView>(R.id.profiles_amount)!!
    val dev = root.findViewById<Button>(R.id.dev)!!
    val restore = root.findViewById<Button>(R.id.restore)!!
    val buy = root.findViewById<Button>(R.id.buy)!!
    val watchAd = root.findViewById<Button>(R.id.watch_ad)!!
    private val back = root.findViewById<View>(R.id.back)!!
    private val details = root.findViewById<View>(R.id.details)!!

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Returning false tells data binding the variable id is unknown; only BR.actions is
        // accepted.
        if (variableId != BR.actions) return false
        // The cast throws for null or for any object that does not implement SubscriptionActions.
        val actions = value as SubscriptionActions
        back.setOnClickListener { actions.onBack() }
        details.setOnClickListener { actions.onSubscriptionDetails() }
        dev.setOnClickListener { actions.onDevSettingsClicked() }
        buy.setOnClickListener { actions.onBuyClicked() }
        watchAd.setOnClickListener { actions.onWatchAdClicked() }
        restore.setOnClickListener { actions.onRestoreClicked() }
        return true
    }

    /**
     * Nothing in this binding is observable, so there is nothing to re-evaluate and no pending
     * state to report.
     */
    override fun executeBindings() {}

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false
}
