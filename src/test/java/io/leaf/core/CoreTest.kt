/*
 * Robolectric unit tests of core pieces, one per test: the User protobuf round trip and
 * Subscription's copy and equality. The others cover DeviceSessionProvider's parameter map and
 * ErrorInterceptor's rewriting of replies served by MockWebServer. Each case builds its objects
 * directly rather than through Koin. The app's onCreate still starts Koin for every case, so
 * tearDown stops it and the next case can start it again.
 */
package io.leaf.core

import com.google.gson.Gson
import io.leaf.core.error.mapper.ErrorMapper
import io.leaf.core.exception.domain.model.ApiException
import io.leaf.core.exception.domain.model.ErrorDetails
import io.leaf.core.network.interceptor.ErrorInterceptor
import io.leaf.core.session.api.SessionProvider
import io.leaf.core.session.domain.model.Session
import io.leaf.core.session.impl.DeviceSessionProvider
import io.leaf.core.subscription.domain.model.SubscriptionPlan
import io.leaf.core.subscription.model.Information
import io.leaf.core.subscription.model.License
import io.leaf.core.subscription.model.Product
import io.leaf.core.subscription.model.Subscription
import io.leaf.core.user.domain.model.User
import kotlinx.coroutines.runBlocking
import live.cupcake.android.utils.BuildInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun userIsWrittenAndParsedBack() {
        val user = User.newBuilder().setIdentifierForVendor("device").setChecksum("checksum").build()
        // Serialising to bytes and parsing back must give an equal message with both fields
        // intact.
        val parsed = User.parseFrom(user.toByteArray())
        assertEquals(user, parsed)
        assertEquals("device checksum", "${parsed.identifierForVendor} ${parsed.checksum}")
    }

    @Test
    fun subscriptionCopyKeepsTheMaskedFields() {
        val source = Subscription(
            Information("Free", "None", SubscriptionPlan.FREE), License(0, 0), true, listOf(Product("month")), false
        )
        val information = Information("Premium", "Paid", SubscriptionPlan.PREMIUM)
        // The mask 10 is binary 1010: bits 1 and 3 mark the second and fourth parameters, license
        // and products, as defaulted. The copy therefore keeps source's License(0, 0) and product
        // list while taking the given information, false and true.
        val copy = Subscription.`copy$default`(source, information, License(9, 4), false, emptyList<Product>(), true, 10, null)
        val expected = Subscription(information, source.license, false, source.products, true)
        assertEquals(expected, copy)
        assertEquals(expected.hashCode(), copy.hashCode())
        assertNotEquals(source, copy)
    }

    @Test
    fun deviceParamsNeedASessionAndCarryIt() {
        val provider: SessionProvider = DeviceSessionProvider(context, BuildInfo("1.0", "debug", "io.whats.seen"))
        // Before a session is set, asking for device parameters throws.
        assertThrows(RuntimeException::class.java) { runBlocking { provider.getDeviceParams() } }
        provider.session = Session("hash", "device", "user")
        val params = runBlocking { provider.getDeviceParams() }.toMutableMap()
        // fingerprint is removed before comparing because it differs on every call, as the last
        // assert checks; lang is en under the test locale.
        val fingerprint = params.remove("fingerprint")
        assertEquals(
            mapOf(
                "version" to "1.0", "buildType" to "debug", "lang" to "en", "packageName" to "io.whats.seen",
                "uhash" to "hash", "identifierForVendor" to "device", "userId" to "user"
            ),
            params
        )
        assertNotEquals(fingerprint, runBlocking { provider.getDeviceParams() }["fingerprint"])
    }

    @Test
    fun errorInterceptorRewritesErrorBodies() {
        val gson = Gson()
        val server = MockWebServer()
        val client = OkHttpClient.Builder().addInterceptor(ErrorInterceptor(gson, ErrorMapper(context, "link"))).build()
        // Each call queues one reply on the mock server and executes one request against it.
        fun call(body: String) = server.enqueue(MockResponse().setBody(body)).let {
            client.newCall(Request.Builder().url(server.url("/")).build()).execute()
        }
        fun errorJson(details: ErrorDetails) = gson.toJson(ApiException(null, details))

        // A success body passes through with code 200 and its text unchanged.
        val success = call("""{"success": true, "expiresAt": 5}""")
        assertEquals(200, success.code())
        assertEquals("""{"success": true, "expiresAt": 5}""", success.body()!!.string())

        val error = call("""{"success": false, "errorCode": 7, "errorHeader": "Header", "errorMsg": "Text"}""")
        // success false becomes code 101, with the message set to the Gson JSON of
        // ApiException(null, details) built from the body's fields.
        assertEquals(101, error.code())
        assertEquals(errorJson(ErrorDetails(7, "Header", "Text")), error.message())

        // When the error body lacks its fields, code 0 and the default header and message strings
        // fill the details.
        val defaults = ErrorDetails(0, context.getString(io.whats.seen.R.string.default_error_header),
            context.getString(io.whats.seen.R.string.default_error_message))
        assertEquals(errorJson(defaults), call("""{"success": false}""").message())

        // A body that is not JSON also yields code 101 with the raw body as message, while an
        // empty body keeps 200.
        val notJson = call("Bad gateway")
        assertEquals(101 to "Bad gateway", notJson.code() to notJson.message())
        assertEquals(200, call("").code())
        server.shutdown()
    }
}
