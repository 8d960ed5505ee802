package com.example.tools

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit

/**
 * The sums behind the Tools screen, kept free of Compose so they can be checked on their own.
 * Money is rounded to cents, HALF_UP, at every step a till would round, so the parts shown always
 * add up to the total shown.
 */
object ToolCalculations {
    private val HUNDRED = BigDecimal(100)

    private fun BigDecimal.money(): BigDecimal = setScale(2, RoundingMode.HALF_UP)

    private fun BigDecimal.percentOf(percent: BigDecimal): BigDecimal =
        multiply(percent).divide(HUNDRED).money()

    /** Fewer than one person makes no sense to split between, so [people] is raised to 1. */
    fun tipSplit(bill: BigDecimal, tipPercent: BigDecimal, people: Int): TipSplitResult {
        val tip = bill.percentOf(tipPercent)
        val total = bill.add(tip).money()
        val perPerson = total.divide(BigDecimal(people.coerceAtLeast(1)), 2, RoundingMode.HALF_UP)
        return TipSplitResult(tip, total, perPerson)
    }

    /** GST is charged on the discounted price, as at a checkout. */
    fun discountGst(price: BigDecimal, discountPercent: BigDecimal, gstPercent: BigDecimal): DiscountGstResult {
        val discount = price.percentOf(discountPercent)
        val afterDiscount = price.subtract(discount).money()
        val gst = afterDiscount.percentOf(gstPercent)
        return DiscountGstResult(discount, afterDiscount, gst, afterDiscount.add(gst))
    }

    /**
     * Divides by |from| so a rise reads as positive even from a negative start. A change from 0
     * has no percentage: it comes back as 0 with isValid false, and the screen says so.
     */
    fun percentageChange(from: BigDecimal, to: BigDecimal): PercentageChangeResult {
        val difference = to.subtract(from)
        if (from.signum() == 0) return PercentageChangeResult(difference, BigDecimal.ZERO, false)
        val percent = difference.multiply(HUNDRED).divide(from.abs(), 2, RoundingMode.HALF_UP)
        return PercentageChangeResult(difference, percent, true)
    }

    /** The dates may come in either order; the earlier one is taken as the start. */
    fun dateDifference(first: LocalDate, second: LocalDate): DateDifferenceResult {
        val (start, end) = if (first <= second) first to second else second to first
        val period = Period.between(start, end)
        return DateDifferenceResult(
            years = period.years,
            months = period.months,
            days = period.days,
            totalDays = ChronoUnit.DAYS.between(start, end),
            totalWeeks = ChronoUnit.WEEKS.between(start, end)
        )
    }

    /** Factors to the metre; the imperial ones are the exact international definitions. */
    val lengthUnits = listOf(
        ConversionUnit("mm", "Millimetre", "mm", 0.001),
        ConversionUnit("cm", "Centimetre", "cm", 0.01),
        ConversionUnit("m", "Metre", "m", 1.0),
        ConversionUnit("km", "Kilometre", "km", 1000.0),
        ConversionUnit("in", "Inch", "in", 0.0254),
        ConversionUnit("ft", "Foot", "ft", 0.3048),
        ConversionUnit("yd", "Yard", "yd", 0.9144),
        ConversionUnit("mi", "Mile", "mi", 1609.344)
    )

    /** Factors to the kilogram. */
    val massUnits = listOf(
        ConversionUnit("mg", "Milligram", "mg", 0.000001),
        ConversionUnit("g", "Gram", "g", 0.001),
        ConversionUnit("kg", "Kilogram", "kg", 1.0),
        ConversionUnit("t", "Tonne", "t", 1000.0),
        ConversionUnit("oz", "Ounce", "oz", 0.028349523125),
        ConversionUnit("lb", "Pound", "lb", 0.45359237),
        ConversionUnit("st", "Stone", "st", 6.35029318)
    )

    /** Factors to the litre; the fluid ounce, cup and gallon are the US measures. */
    val volumeUnits = listOf(
        ConversionUnit("ml", "Millilitre", "ml", 0.001),
        ConversionUnit("l", "Litre", "l", 1.0),
        ConversionUnit("m3", "Cubic metre", "m³", 1000.0),
        ConversionUnit("floz", "Fluid ounce", "fl oz", 0.0295735295625),
        ConversionUnit("cup", "Cup", "cup", 0.2365882365),
        ConversionUnit("gal", "Gallon", "gal", 3.785411784)
    )

    /**
     * Goes through the base unit. BigDecimal.valueOf keeps each factor as written (0.0254, not its
     * binary neighbour), so 12 in comes back as exactly 1 ft.
     */
    fun convert(value: BigDecimal, from: ConversionUnit, to: ConversionUnit): BigDecimal =
        value.multiply(BigDecimal.valueOf(from.toBaseFactor))
            .divide(BigDecimal.valueOf(to.toBaseFactor), MathContext.DECIMAL64)
}
