/*
 * Holds the dashboard status reply, mapping snake_case JSON keys to Kotlin properties. Every field
 * has a default, so a sparse reply still parses.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Missing keys take the defaults below: an absent ok or success reads as true, and the four flags
 * read as false. An explicit JSON null for a non-nullable Boolean is rejected rather than
 * defaulted.
 */
@JsonClass(generateAdapter = true)
data class DashboardStatusResponse(
    @Json(name = "ok") val ok: Boolean = true,
    @Json(name = "success") val success: Boolean = true,
    @Json(name = "user_id") val userId: String? = null,
    @Json(name = "plan") val plan: String? = null,
    @Json(name = "plan_label") val planLabel: String? = null,
    @Json(name = "plan_days") val planDays: Int? = null,
    @Json(name = "plan_expires") val planExpires: String? = null,
    @Json(name = "seconds_remaining") val secondsRemaining: Long? = null,
    @Json(name = "is_subscribed") val isSubscribed: Boolean = false,
    @Json(name = "is_blocked") val isBlocked: Boolean = false,
    @Json(name = "force_logout") val forceLogout: Boolean = false,
    @Json(name = "device_locked") val deviceLocked: Boolean = false,
    @Json(name = "last_login") val lastLogin: String? = null,
    @Json(name = "last_ip") val lastIp: String? = null,
    @Json(name = "renewal_count") val renewalCount: Int? = 0,
    @Json(name = "reason") val reason: String? = null,
    @Json(name = "error") val error: String? = null
)
