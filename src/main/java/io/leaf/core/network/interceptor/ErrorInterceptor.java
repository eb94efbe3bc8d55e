/*
 * OkHttp interceptor that reads every response body without consuming it and tries to parse it
 * with Gson as an ErrorResponse. If parsing throws, the raw body text goes into a rewritten
 * response's status message. If the parsed body does not report success, ErrorMapper turns it into
 * ErrorDetails, which are wrapped in an ApiException, serialized back to JSON and placed in the
 * status message instead. Rewritten responses have code 101 and HTTP/2 as their protocol.
 */
package io.leaf.core.network.interceptor;

import com.google.gson.Gson;

import io.leaf.core.error.mapper.ErrorMapper;
import io.leaf.core.exception.domain.model.ApiException;
import io.leaf.core.exception.domain.model.ErrorDetails;
import io.leaf.core.network.data.remote.model.ErrorResponse;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Response;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ErrorInterceptor implements Interceptor {
    private final Gson gson;
    private final ErrorMapper converter;

    public ErrorInterceptor(@NotNull Gson gson, @NotNull ErrorMapper converter) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(converter, "converter");
        this.gson = gson;
        this.converter = converter;
    }

    /**
     * Starts from response.newBuilder(), so headers and body are kept from the original. Only the
     * code, message, protocol and request are overridden, and the message can be a whole body or a
     * JSON document.
     */
    private final Response errorResponse(Response response, Interceptor.Chain chain, String body) {
        Response.Builder builder = response.newBuilder();
        builder.code(101);
        builder.message(body);
        builder.protocol(Protocol.HTTP_2);
        builder.request(chain.request());
        return builder.build();
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Response response = chain.proceed(chain.request());
        Intrinsics.checkNotNullExpressionValue(response, "chain.proceed(chain.request())");
        // peekBody with Long.MAX_VALUE buffers the entire body into memory and leaves the original
        // body unread for later consumers.
        String body = response.peekBody(Long.MAX_VALUE).string();
        ErrorResponse errorResponse;
        try {
            // Gson returns null for an empty or whitespace-only body instead of throwing, which is
            // why the null case is handled below.
            errorResponse = this.gson.fromJson(body, ErrorResponse.class);
        } catch (Throwable error) {
            // A body that is not a known response is passed on as the error message
            Intrinsics.checkNotNullExpressionValue(body, "body");
            Response fallback = errorResponse(response, chain, body);
            Intrinsics.checkNotNullExpressionValue(fallback, "errorResponse(response, chain, body)");
            return fallback;
        }
        // An empty body, and bodies whose parsed form reports success, pass through untouched; every
        // other parsed body is rewritten.
        if (errorResponse == null || errorResponse.isSuccessful()) {
            return response;
        }
        ErrorDetails details = this.converter.toErrorInfo(errorResponse);
        // The exception has no cause. Only its details reach the serialized JSON, together with
        // whatever fields ApiException itself declares.
        ApiException exception = new ApiException(null, details);
        String json = this.gson.toJson(exception);
        Intrinsics.checkNotNullExpressionValue(json, "gson.toJson(exception)");
        Response result = errorResponse(response, chain, json);
        Intrinsics.checkNotNullExpressionValue(result, "errorResponse(response, …, gson.toJson(exception))");
        return result;
    }
}
