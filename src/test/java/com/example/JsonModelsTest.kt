/*
 * Checks the Moshi adapters of the API models directly, with no Android runtime or backend.
 * KotlinJsonAdapterFactory is added last, so Moshi picks a generated adapter first when one
 * exists, and the first test confirms this through the adapter's toString. The remaining tests
 * cover snake_case keys, unknown keys, defaults for absent keys, explicit nulls, amount parsing
 * and request output.
 */
package com.example

import com.example.api.AppUpdateResponse
import com.example.api.CreateOrderRequest
import com.example.api.CreateOrderResponse
import com.example.api.HeartbeatResponse
import com.example.api.VerifyOrderResponse
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The generated adapters, found by Moshi as AuthRepository builds it. */
class JsonModelsTest {
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val heartbeat = moshi.adapter(HeartbeatResponse::class.java)
    private val update = moshi.adapter(AppUpdateResponse::class.java)
    private val order = moshi.adapter(CreateOrderResponse::class.java)
    private val verify = moshi.adapter(VerifyOrderResponse::class.java)

    @Test
    fun generatedAdaptersReadSnakeCaseAndSkipUnknownKeys() {
        // toString names the generated adapter, not the reflective one; nullSafe is the wrapper
        // that reads a top-level JSON null as null.
        assertEquals("GeneratedJsonAdapter(HeartbeatResponse).nullSafe()", heartbeat.toString())
        assertEquals(
            HeartbeatResponse(ok = true, secondsLeft = 3600, planState = "active", reason = null, error = null),
            heartbeat.fromJson("""{"ok":true,"seconds_left":3600,"plan_state":"active","reason":null,"error":null}""")
        )
        // The unknown "extra" object, nested array included, is skipped whole.
        assertEquals(
            CreateOrderResponse(success = true, orderId = "ORD1", upiUri = "upi://pay?am=49"),
            order.fromJson("""{"success":true,"extra":{"nested":[1,2]},"order_id":"ORD1","upi_uri":"upi://pay?am=49"}""")
        )
    }

    @Test
    fun absentKeysTakeTheDeclaredDefaults() {
        // HeartbeatResponse(ok = true) leaves every other field at its declared default, so
        // equality holds only if the adapter fills those same defaults from {}.
        assertEquals(HeartbeatResponse(ok = true), heartbeat.fromJson("{}"))
        val empty = update.fromJson("{}")!!
        assertEquals(listOf("1.0.0", "1.0.0"), listOf(empty.latestVersion, empty.minimumVersion))
        assertEquals(listOf(false, true, false, true), listOf(empty.forceUpdate, empty.popupEnabled, empty.maintenanceMode, empty.isActive))
        assertEquals(VerifyOrderResponse(success = false, status = "pending"), verify.fromJson("""{"status":"pending"}"""))
    }

    @Test
    fun explicitNullForANonNullBooleanFails() {
        // A present null is not treated like an absent key: the adapter throws instead of using
        // the default.
        assertThrows(JsonDataException::class.java) { heartbeat.fromJson("""{"ok":null}""") }
        assertThrows(JsonDataException::class.java) { update.fromJson("""{"force_update":null}""") }
        assertThrows(JsonDataException::class.java) { order.fromJson("""{"success":null}""") }
        assertThrows(JsonDataException::class.java) { verify.fromJson("""{"success":null}""") }
    }

    @Test
    fun amountsReadNumbersAndNumericStrings() {
        // A JSON number and a numeric string both parse, and "free" gives null instead of an
        // exception.
        assertEquals(49.0, order.fromJson("""{"amount":49}""")!!.amountDouble!!, 0.0)
        assertEquals(49.5, order.fromJson("""{"amount":"49.5"}""")!!.amountDouble!!, 0.0)
        assertNull(order.fromJson("""{"amount":"free"}""")!!.amountDouble)
        // VerifyOrderResponse exposes the same conversion as a method, and an absent amount gives
        // null.
        assertEquals(199.0, verify.fromJson("""{"amount":"199"}""")!!.getAmountDouble()!!, 0.0)
        assertNull(verify.fromJson("{}")!!.getAmountDouble())
    }

    @Test
    fun requestsAreWrittenWithSnakeCaseKeys() {
        // Keys follow the constructor order, amount prints as 49.0 and days as 1.
        assertEquals(
            """{"plan":"1day","amount":49.0,"days":1,"user_id":"driver@example.com"}""",
            moshi.adapter(CreateOrderRequest::class.java).toJson(CreateOrderRequest("1day", 49.0, 1, "driver@example.com"))
        )
        // days and user_id are absent here, and reading fails instead of filling them.
        assertThrows(JsonDataException::class.java) {
            moshi.adapter(CreateOrderRequest::class.java).fromJson("""{"plan":"1day","amount":49.0}""")
        }
    }
}
