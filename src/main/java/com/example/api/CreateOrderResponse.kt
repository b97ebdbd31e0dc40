/*
 * Holds the reply to an order request; every property has a default, so any key may be absent from
 * the JSON.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * amount keeps whatever JSON type arrives. amountDouble gives 149.0 for "149" and null for "abc".
 */
@JsonClass(generateAdapter = true)
data class CreateOrderResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "qr_image_url") val qrImageUrl: String? = null,
    @Json(name = "upi_uri") val upiUri: String? = null,
    @Json(name = "amount") val amount: Any? = null,
    @Json(name = "plan") val plan: String? = null,
    @Json(name = "error") val error: String? = null
) {
    /** Amount can arrive as a Number or a String. */
    val amountDouble: Double?
        get() = when (val a = amount) {
            is Number -> a.toDouble()
            is String -> a.toDoubleOrNull()
            else -> null
        }
}
