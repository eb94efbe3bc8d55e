/*
 * Retrofit interface for the subscription API, resolved against api_url: one GET that reads the
 * subscription and three form-encoded POSTs.
 */
package io.leaf.subscription.domain.api

import io.leaf.core.subscription.model.RestoreResult
import io.leaf.core.subscription.model.Subscription
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface SubscriptionGateway {
    @GET("subscription")
    suspend fun getSubscription(@QueryMap params: Map<String, String>): Subscription

    @FormUrlEncoded
    @POST("subscription/restore")
    suspend fun restorePurchase(@FieldMap params: Map<String, String>): RestoreResult

    @FormUrlEncoded
    @POST("license/expiration")
    suspend fun updateLicenseExpiration(@FieldMap params: Map<String, String>)

    @FormUrlEncoded
    @POST("license/profiles")
    suspend fun updateMaxProfiles(@FieldMap params: Map<String, String>)
}
