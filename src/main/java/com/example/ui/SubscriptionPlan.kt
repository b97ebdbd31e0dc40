/*
 * Describes a plan by id, display texts, numeric amount and optional tag.
 */
package com.example.ui

data class SubscriptionPlan(
    val id: String,
    val title: String,
    val durationText: String,
    val priceText: String,
    val amount: Double,
    val tag: String? = null
)
