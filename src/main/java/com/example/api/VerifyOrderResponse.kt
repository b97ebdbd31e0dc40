/*
 * Moshi model for a verification reply: every field has a default, so missing keys give false or
 * null, and amount stays untyped until converted.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyOrderResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "amount") val amount: Any? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "message") val message: String? = null
) {
    /**
     * Accepts a number or a numeric string, so "12.5" gives 12.5; any other type or unparsable
     * text gives null.
     */
    fun getAmountDouble(): Double? {
        return when (val a = amount) {
            is Number -> a.toDouble()
            is String -> a.toDoubleOrNull()
            else -> null
        }
    }
}
