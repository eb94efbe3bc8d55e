/*
 * Subscription errors for the Google restore flow. Each reads its title and message from string
 * resources when constructed, so the texts follow the context's current locale. Each also sets
 * hasDetails to true.
 */
package io.leaf.core.subscription.domain.model.exception

import android.content.Context
import io.leaf.core.subscription.domain.model.error.SubscriptionException
import io.whats.seen.R

class GoogleAuthException(context: Context) : SubscriptionException(
    context.getString(R.string.subscription_error_google_auth_title),
    context.getString(R.string.subscription_error_google_auth_message),
    true
)

class PermissionDeniedException(context: Context) : SubscriptionException(
    context.getString(R.string.subscription_error_permission_title),
    context.getString(R.string.subscription_error_permission_message),
    true
)

class SignInCanceledException(context: Context) : SubscriptionException(
    context.getString(R.string.subscription_error_sign_in_canceled_title),
    context.getString(R.string.subscription_error_sign_in_canceled_message),
    true
)
