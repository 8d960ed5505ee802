/*
 * Immutable BigDecimal record of discount amount, discounted price, GST amount and final price.
 */
package com.example.tools

import java.math.BigDecimal

data class DiscountGstResult(
    val discountAmount: BigDecimal,
    val priceAfterDiscount: BigDecimal,
    val gstAmount: BigDecimal,
    val finalPrice: BigDecimal
)
