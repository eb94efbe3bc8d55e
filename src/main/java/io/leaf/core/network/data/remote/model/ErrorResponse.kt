/*
 * Gson model of a server error body; the JSON key success fills isSuccessful, and absent fields
 * stay null.
 */
package io.leaf.core.network.data.remote.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    val errorCode: Int?,
    val errorHeader: String?,
    val errorMsg: String?,
    @SerializedName("success") val isSuccessful: Boolean
)
