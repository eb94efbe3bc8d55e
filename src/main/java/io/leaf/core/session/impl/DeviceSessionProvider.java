/*
 * Implements SessionProvider by keeping a Session that must be set before use and building device
 * parameters from BuildInfo, a localized resource string and that session. getSession throws when
 * no session has been set, and getDeviceParams checks first and throws a RuntimeException with its
 * own message.
 */
package io.leaf.core.session.impl;

import android.content.Context;

import io.leaf.core.R;
import io.leaf.core.session.domain.model.Session;
import io.leaf.core.session.api.SessionProvider;

import java.util.Map;
import java.util.UUID;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

import live.cupcake.android.utils.BuildInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeviceSessionProvider implements SessionProvider {
    private final BuildInfo buildInfo;
    private final Context context;
    /**
     * Null until setSession or a direct assignment fills it. Reads should go through getSession,
     * which throws on null.
     */
    public Session session;

    public DeviceSessionProvider(@NotNull Context context, @NotNull BuildInfo buildInfo) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(buildInfo, "buildInfo");
        this.context = context;
        this.buildInfo = buildInfo;
    }

    @Nullable
    @Override
    public Object getDeviceParams(@NotNull Continuation<? super Map<String, String>> continuation) {
        if (this.session == null) {
            throw new RuntimeException("Init SessionProvider.session first");
        }
        // Returns a new mutable map directly, without suspending. The fingerprint is a fresh
        // random UUID on every call, so two calls never give equal maps, and the last three
        // entries come from the current session.
        return MapsKt.mutableMapOf(TuplesKt.to("version", this.buildInfo.getVersion()), TuplesKt.to("fingerprint", UUID.randomUUID().toString()), TuplesKt.to("buildType", this.buildInfo.getBuildType()), TuplesKt.to("lang", this.context.getResources().getString(R.string.lang)), TuplesKt.to("packageName", this.buildInfo.getPackageName()), TuplesKt.to("uhash", getSession().getUhash()), TuplesKt.to("identifierForVendor", getSession().getIdentifierForVendor()), TuplesKt.to("userId", getSession().getUserId()));
    }

    @NotNull
    @Override
    public Session getSession() {
        Session session = this.session;
        if (session != null) {
            return session;
        }
        // This call always throws, so the throw on the next line is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("session");
        throw null;
    }

    @Override
    public void setSession(@NotNull Session session) {
        Intrinsics.checkNotNullParameter(session, "<set-?>");
        this.session = session;
    }
}
