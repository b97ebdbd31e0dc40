/*
 * Holds the login reply. Every property has a default, so any key may be missing: Booleans fall
 * back to false and the other fields to null. Each property maps to the snake_case key in its
 * annotation.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "message") val message: String? = null,
    @Json(name = "error") val error: String? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "user_id") val userId: String? = null,
    @Json(name = "plan") val plan: String? = null,
    @Json(name = "plan_label") val planLabel: String? = null,
    @Json(name = "plan_expires") val planExpires: String? = null,
    @Json(name = "seconds_remaining") val secondsRemaining: Long? = null,
    @Json(name = "is_subscribed") val isSubscribed: Boolean = false,
    @Json(name = "is_blocked") val isBlocked: Boolean = false,
    @Json(name = "device_locked") val deviceLocked: Boolean = false,
    @Json(name = "reason") val reason: String? = null
)
