/*
 * Continuation-based access to subscription data. It loads the current Subscription, resolves
 * SubscriptionInfo for a given expiresAt value, and stores a new expiration value.
 */
package io.leaf.core.subscription.api;

import io.leaf.core.subscription.model.Subscription;
import io.leaf.core.subscription.model.SubscriptionInfo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SubscriptionRepository {
    Object getSubscription(@NotNull Continuation<? super Subscription> continuation);

    Object getSubscriptionStatus(long expiresAt, @NotNull Continuation<? super SubscriptionInfo> continuation);

    @Nullable
    Object updateExpirationDate(long expiresAt, @NotNull Continuation<? super Unit> continuation);
}
