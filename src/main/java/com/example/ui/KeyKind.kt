/*
 * Lists the five kinds of key a keypad button can carry.
 */
package com.example.ui

enum class KeyKind {
    DIGIT,
    UTILITY,
    OPERATOR,
    EQUALS,
    SCIENTIFIC,
}
