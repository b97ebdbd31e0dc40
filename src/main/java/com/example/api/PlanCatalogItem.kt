/*
 * Immutable entry holder; every field except tag must be given.
 */
package com.example.api

data class PlanCatalogItem(
    val id: String,
    val label: String,
    val desc: String,
    val price: Double,
    val days: Int,
    val tag: String? = null
)
