/*
 * Declares an empty public class with no members or behavior.
 */
package com.example.ui

class ToolsScreenKtExternalSyntheticBackportWithForwarding0
