package com.example.tools

import com.example.tools.ToolCalculations as T
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class ToolCalculationsTest {
    private fun bd(s: String) = BigDecimal(s)

    @Test
    fun tipSplitRoundsHalfUpAndCoercesPeople() {
        assertEquals(TipSplitResult(bd("15.00"), bd("115.00"), bd("57.50")), T.tipSplit(bd("100"), bd("15"), 2))
        assertEquals(bd("0.01"), T.tipSplit(bd("0.10"), bd("5"), 1).tipAmount)
        assertEquals(bd("10.50"), T.tipSplit(bd("10"), bd("5"), 0).perPersonAmount)
    }

    @Test
    fun discountThenGstOnTheDiscountedPrice() {
        assertEquals(
            DiscountGstResult(bd("20.00"), bd("180.00"), bd("32.40"), bd("212.40")),
            T.discountGst(bd("200"), bd("10"), bd("18"))
        )
    }

    @Test
    fun percentageChangeUsesAbsoluteFromAndIsInvalidFromZero() {
        assertEquals(PercentageChangeResult(bd("25"), bd("50.00"), true), T.percentageChange(bd("50"), bd("75")))
        assertEquals(bd("50.00"), T.percentageChange(bd("-50"), bd("-25")).percentChange)
        assertEquals(PercentageChangeResult(bd("5"), BigDecimal.ZERO, false), T.percentageChange(bd("0"), bd("5")))
    }

    @Test
    fun dateDifferenceInEitherOrder() {
        val expected = DateDifferenceResult(4, 2, 5, 1526, 218)
        val early = LocalDate.of(2020, 1, 10)
        val late = LocalDate.of(2024, 3, 15)
        assertEquals(expected, T.dateDifference(early, late))
        assertEquals(expected, T.dateDifference(late, early))
    }

    @Test
    fun convertGoesThroughTheBaseUnit() {
        fun unit(list: List<ConversionUnit>, id: String) = list.first { it.id == id }
        val length = T.lengthUnits
        assertEquals(0, bd("36").compareTo(T.convert(bd("3"), unit(length, "ft"), unit(length, "in"))))
        assertEquals(0, bd("1.609344").compareTo(T.convert(bd("1"), unit(length, "mi"), unit(length, "km"))))
        assertEquals(0, bd("0.45359237").compareTo(T.convert(bd("1"), unit(T.massUnits, "lb"), unit(T.massUnits, "kg"))))
        assertEquals(0, bd("3785.411784").compareTo(T.convert(bd("1"), unit(T.volumeUnits, "gal"), unit(T.volumeUnits, "ml"))))
    }
}
