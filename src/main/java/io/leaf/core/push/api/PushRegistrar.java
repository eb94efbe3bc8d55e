/*
 * Coroutine-style contract for registering a push token and for unregistering, each taking a
 * Continuation.
 */
package io.leaf.core.push.api;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface PushRegistrar {
    Object unregister(@NotNull Continuation<? super Unit> continuation);

    Object register(@NotNull String token, @NotNull Continuation<? super Unit> continuation);
}
