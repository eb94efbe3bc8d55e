/*
 * Holds the current Session through a getter and setter, and supplies device parameters as a
 * string map through a Continuation-based call.
 */
package io.leaf.core.session.api;

import io.leaf.core.session.domain.model.Session;

import java.util.Map;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface SessionProvider {
    Object getDeviceParams(@NotNull Continuation<? super Map<String, String>> continuation);

    @NotNull
    Session getSession();

    void setSession(@NotNull Session session);
}
