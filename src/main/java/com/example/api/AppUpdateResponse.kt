/*
 * Moshi-generated model for the update-check response, mapping snake_case JSON keys onto
 * properties. Keys missing from the JSON take the constructor defaults, so a body of {} gives
 * latestVersion "1.0.0", forceUpdate false, popupEnabled true and isActive true.
 */
package com.example.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppUpdateResponse(
    @Json(name = "latest_version")
    val latestVersion: String? = "1.0.0",

    @Json(name = "minimum_version")
    val minimumVersion: String? = "1.0.0",

    @Json(name = "update_title")
    val updateTitle: String? = null,

    @Json(name = "update_message")
    val updateMessage: String? = null,

    @Json(name = "download_url")
    val downloadUrl: String? = null,

    @Json(name = "package_name")
    val packageName: String? = null,

    @Json(name = "force_update")
    val forceUpdate: Boolean = false,

    @Json(name = "popup_enabled")
    val popupEnabled: Boolean = true,

    @Json(name = "maintenance_mode")
    val maintenanceMode: Boolean = false,

    @Json(name = "is_active")
    val isActive: Boolean = true
)
