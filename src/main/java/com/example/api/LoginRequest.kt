/*
 * Login payload sent as JSON with snake_case keys, holding the user, password and device
 * fingerprint; rememberMe defaults to true.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "password") val password: String,
    @Json(name = "device_fp") val deviceFp: String,
    @Json(name = "remember_me") val rememberMe: Boolean = true
)
