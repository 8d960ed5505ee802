/*
 * Four destinations: calculator, tools, settings and about screens.
 */
package com.example

enum class AppDestination {
    CALCULATOR,
    TOOLS,
    SETTINGS,
    ABOUT
}
