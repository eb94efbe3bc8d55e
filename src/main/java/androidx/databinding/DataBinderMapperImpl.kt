/*
 * Tells DataBindingUtil which binding class to build for an inflated layout: the subscription
 * layout gets SubscriptionBinding and the dev layout gets SubscriptionDevBinding. Every other
 * request gets null or 0, and the component argument is ignored.
 */
package androidx.databinding

import android.view.View
import io.leaf.databinding.SubscriptionBinding
import io.leaf.databinding.SubscriptionDevBinding
import io.whats.seen.R

// The component interface and the mapper that DataBindingUtil loads by name, as the data-binding
// compiler would generate them.
interface DataBindingComponent

class DataBinderMapperImpl : DataBinderMapper() {
    /**
     * A layout id not listed here returns null, so inflating that layout through data binding
     * yields no binding object.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.subscription -> SubscriptionBinding(view)
            R.layout.subscription_dev -> SubscriptionDevBinding(view)
            else -> null
        }

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
