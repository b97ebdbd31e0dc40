/*
 * Order request body: plan, amount and days are required, while user_id may be left out and
 * defaults to null.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateOrderRequest(
    @Json(name = "plan") val plan: String,
    @Json(name = "amount") val amount: Double,
    @Json(name = "days") val days: Int,
    @Json(name = "user_id") val userId: String? = null
)
