/*
 * Plain error and alert models: ErrorDetails holds a code, title and message, ApiException wraps
 * it for JSON, and AlertConfig pairs an AlertType with alert text.
 */
package io.leaf.core.exception.domain.model

data class ErrorDetails(val code: Int, val title: String?, val message: String?)

/** Written to and read from JSON with Gson, so a plain data class rather than a Throwable. */
data class ApiException(val message: String? = null, val details: ErrorDetails? = null)

data class AlertConfig(val type: AlertType, val title: String, val message: String?)

enum class AlertType { NETWA }
