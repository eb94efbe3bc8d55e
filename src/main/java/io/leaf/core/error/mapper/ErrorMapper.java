/*
 * Turns a server ErrorResponse into ErrorDetails, keeping whatever code, header and message the
 * response carries and filling each missing part with a fallback. A null error code becomes 0, and
 * a null header or message is replaced by a default string read from the Context's resources.
 */
package io.leaf.core.error.mapper;

import android.content.Context;

import io.leaf.core.R;
import io.leaf.core.exception.domain.model.ErrorDetails;
import io.leaf.core.network.data.remote.model.ErrorResponse;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ErrorMapper {
    private final Context context;

    public ErrorMapper(@NotNull Context context, @NotNull String supportLink) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(supportLink, "supportLink");
        this.context = context;
    }

    /**
     * Reads a string resource through the stored Context. The null check makes a null lookup fail
     * at once instead of passing null into ErrorDetails.
     */
    private final String getString(int resId) {
        String string = this.context.getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(resId)");
        return string;
    }

    @NotNull
    public final ErrorDetails toErrorInfo(@NotNull ErrorResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        Integer errorCode = response.getErrorCode();
        // A response with no errorCode yields code 0, so a body with only errorMsg set maps to
        // ErrorDetails(0, default header, that message).
        int code = errorCode != null ? errorCode.intValue() : 0;
        String errorHeader = response.getErrorHeader();
        if (errorHeader == null) {
            errorHeader = getString(R.string.default_error_header);
        }
        String errorMessage = response.getErrorMsg();
        if (errorMessage == null) {
            errorMessage = getString(R.string.default_error_message);
        }
        return new ErrorDetails(code, errorHeader, errorMessage);
    }
}
