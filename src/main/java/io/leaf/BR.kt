/*
 * Binding variable ids; actions is the id BaseViewModel sets and SubscriptionBinding accepts.
 */
package io.leaf

// The binding variable ids that the data-binding compiler would generate.
object BR {
    const val _all = 0
    const val actions = 1
}
