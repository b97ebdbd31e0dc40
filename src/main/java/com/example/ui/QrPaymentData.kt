/*
 * Holds a UPI payment: plan, amount, order, days, URI, optional QR image.
 */
package com.example.ui

data class QrPaymentData(
    val planName: String,
    val amount: Double,
    val orderId: String,
    val days: Int = 1,
    val upiId: String = "merchant@ybl",
    val upiUri: String,
    val qrImageUrl: String? = null
)
