/*
 * Names the five tools tabs, each holding a fixed title string.
 */
package com.example.ui

internal enum class ToolsTab(val title: String) {
    TIP_SPLIT("Tip & Split"),
    DISCOUNT_GST("Discount & GST"),
    PERCENT_CHANGE("% Change"),
    AGE_DATE("Age / Date"),
    CONVERTER("Converter")
}
