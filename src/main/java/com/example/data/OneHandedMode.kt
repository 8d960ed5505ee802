/*
 * Lists the one-handed layout choices, off or either side, with display labels.
 */
package com.example.data

enum class OneHandedMode(val label: String) {
    OFF("Off"),
    LEFT("Left"),
    RIGHT("Right")
}
