package com.example.api

/**
 * Holds a user's credentials and the optional plan expiry.
 */
data class CreatedCredentials(
    val userId: String,
    val password: String,
    val planExpires: String? = null
)
