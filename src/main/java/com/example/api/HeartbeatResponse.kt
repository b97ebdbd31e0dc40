/*
 * Holds a heartbeat reply. Every property has a default, so decoding an empty JSON object yields
 * ok = true and null for all other fields.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    @Json(name = "ok") val ok: Boolean = true,
    @Json(name = "seconds_left") val secondsLeft: Long? = null,
    @Json(name = "plan_state") val planState: String? = null,
    @Json(name = "reason") val reason: String? = null,
    @Json(name = "error") val error: String? = null
)
