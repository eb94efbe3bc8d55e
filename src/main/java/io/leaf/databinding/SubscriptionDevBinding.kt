/*
 * Exposes the two check boxes of the dev settings layout. It takes no variables, so setVariable
 * answers false for every id and the other hooks do nothing.
 */
package io.leaf.databinding

import android.view.View
import android.widget.CheckBox
import androidx.databinding.ViewDataBinding
import io.whats.seen.R

// Binding of res/layout/subscription_dev.xml, as the data-binding compiler would generate it.
class SubscriptionDevBinding(root: View) : ViewDataBinding(null, root, 0) {
    val googleAuth = root.findViewById<CheckBox>(R.id.google_auth)!!
    /**
     * The screen test reads and sets both boxes through the dev settings dialog.
     */
    val restore = root.findViewById<CheckBox>(R.id.restore)!!

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {}

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false
}
