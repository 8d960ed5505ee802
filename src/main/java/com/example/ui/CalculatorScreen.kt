package com.example.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Functions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.calculator.CalculatorAction
import com.example.calculator.CalculatorEngine
import com.example.calculator.CalculatorError
import com.example.calculator.CalculatorUiState
import com.example.data.OneHandedMode
import com.example.ui.theme.LocalCalculatorKeyColors
import kotlinx.coroutines.delay

/**
 * The calculator: top bar, display, optional history and scientific panels, and the keypad.
 * Every key only sends its action; the ViewModel does all the arithmetic.
 */
@Composable
fun CalculatorScreen(
    uiState: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    onNavigateToTools: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit
) {
    val feedback = rememberFeedbackController(uiState.settings)
    val onKey: (CalculatorAction) -> Unit = {
        feedback.performKeyFeedback()
        onAction(it)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        TopBar(uiState, onAction, onNavigateToTools, onNavigateToSettings, onNavigateToAbout)
        Display(uiState)
        if (uiState.isHistoryExpanded) HistoryPanel(uiState, onAction)
        // The keys take whatever height is left, so opening a panel shrinks them instead of
        // pushing them off the screen.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val side = uiState.settings.oneHandedMode
            if (side == OneHandedMode.RIGHT) FlipButton(onAction, Modifier.weight(0.2f))
            Column(
                modifier = Modifier.weight(if (side == OneHandedMode.OFF) 1f else 0.8f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                val rows = if (uiState.isScientificExpanded) scientificRows() + keypadRows() else keypadRows()
                rows.forEach { row ->
                    // Scientific rows are a little lower than the main keys.
                    val weight = if (row.first().kind == KeyKind.SCIENTIFIC) 0.75f else 1f
                    Row(
                        modifier = Modifier.weight(weight).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        row.forEach { Key(it, onKey, Modifier.weight(1f)) }
                    }
                }
            }
            if (side == OneHandedMode.LEFT) FlipButton(onAction, Modifier.weight(0.2f))
        }
    }
}

@Composable
private fun TopBar(
    uiState: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    onNavigateToTools: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onNavigateToTools, modifier = Modifier.size(40.dp), content = ComposableSingletonsCalculatorScreenKt.toolsIcon)
        IconButton(onClick = onNavigateToSettings, modifier = Modifier.size(40.dp), content = ComposableSingletonsCalculatorScreenKt.settingsIcon)
        IconButton(onClick = onNavigateToAbout, modifier = Modifier.size(40.dp), content = ComposableSingletonsCalculatorScreenKt.aboutIcon)
        Spacer(Modifier.weight(1f))
        if (uiState.hasMemory) {
            Text(
                text = "M",
                modifier = Modifier.padding(end = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Chip(
            text = stringResource(if (uiState.history.isEmpty()) R.string.history_toggle_empty else R.string.history_toggle_show),
            description = stringResource(R.string.cd_history_toggle),
            onClick = { onAction(CalculatorAction.ToggleHistory) }
        )
        Chip(
            text = uiState.settings.angleMode.name,
            description = stringResource(R.string.cd_angle_mode),
            onClick = { onAction(CalculatorAction.ToggleAngleMode) }
        )
        IconButton(onClick = { onAction(CalculatorAction.SetScientificExpanded(null)) }, modifier = Modifier.size(40.dp)) {
            Icon(
                imageVector = Icons.Rounded.Functions,
                contentDescription = stringResource(R.string.cd_scientific_toggle),
                tint = if (uiState.isScientificExpanded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** A small rounded text button of the top bar. */
@Composable
private fun Chip(text: String, description: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.padding(start = 4.dp).semantics { contentDescription = description },
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
    ) {
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Display(uiState: CalculatorUiState) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on the flag, so each copy shows the chip once and hides it again.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = LocalCalculatorKeyColors.current.displaySurface
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalAlignment = Alignment.End) {
            // Reverse scrolling keeps the end of a long expression, where typing happens, in view.
            Text(
                text = uiState.display,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("display")
                    .horizontalScroll(rememberScrollState(), reverseScrolling = true)
                    .combinedClickable(
                        onClick = {},
                        onLongClickLabel = stringResource(R.string.cd_display_gestures),
                        onLongClick = {
                            clipboard.setText(AnnotatedString(uiState.display))
                            copied = true
                        }
                    ),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.displayLarge,
                textAlign = TextAlign.End,
                maxLines = 1,
                softWrap = false
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                AnimatedVisibility(visible = copied, content = ComposableSingletonsCalculatorScreenKt.copiedToClipboardSurface)
                // An error takes the preview's place until the next edit clears it.
                val error = when (uiState.error) {
                    CalculatorError.DIVIDE_BY_ZERO -> stringResource(R.string.error_divide_by_zero)
                    CalculatorError.MATH_ERROR -> stringResource(R.string.error_math_domain)
                    null -> null
                }
                Text(
                    text = error ?: uiState.preview,
                    modifier = Modifier.testTag("preview"),
                    color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun HistoryPanel(uiState: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        if (uiState.history.isEmpty()) {
            Text(
                text = stringResource(R.string.history_empty_hint),
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            return@Column
        }
        // Capped, so a long history scrolls inside the panel and leaves room for the keys.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 96.dp)) {
            items(uiState.history, key = { it.id }) { entry ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onAction(CalculatorAction.SelectHistoryEntry(entry)) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Text(entry.expression, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Text("= ${entry.result}", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        val clearDescription = stringResource(R.string.cd_clear_history)
        Button(
            onClick = { onAction(CalculatorAction.ClearHistory) },
            modifier = Modifier.semantics { contentDescription = clearDescription },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            content = ComposableSingletonsCalculatorScreenKt.historyClearButtonText
        )
    }
}

/** Fills the free side of the one-handed layout; the keypad moves to the other side. */
@Composable
private fun FlipButton(onAction: (CalculatorAction) -> Unit, modifier: Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        IconButton(
            onClick = { onAction(CalculatorAction.FlipOneHandedSide) },
            colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            content = ComposableSingletonsCalculatorScreenKt.oneHandedFlipIcon
        )
    }
}

@Composable
private fun Key(spec: KeypadButtonSpec, onKey: (CalculatorAction) -> Unit, modifier: Modifier) {
    val colors = LocalCalculatorKeyColors.current
    val (container, label) = when (spec.kind) {
        KeyKind.DIGIT -> colors.digitKey to colors.digitLabel
        KeyKind.UTILITY -> colors.utilityKey to colors.utilityLabel
        KeyKind.OPERATOR -> colors.operatorKey to colors.operatorLabel
        KeyKind.EQUALS -> colors.equalsKey to colors.equalsLabel
        KeyKind.SCIENTIFIC -> colors.scientificKey to colors.scientificLabel
    }
    Surface(
        onClick = { onKey(spec.action) },
        modifier = modifier
            .fillMaxHeight()
            .testTag(spec.testTag)
            .semantics { spec.contentDescription?.let { contentDescription = it } },
        enabled = spec.enabled,
        shape = RoundedCornerShape(14.dp),
        color = container,
        contentColor = label,
        border = BorderStroke(colors.keyBorderWidth, colors.keyBorder)
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (spec.icon != null) {
                Icon(spec.icon, contentDescription = null)
            } else {
                Text(
                    text = spec.label,
                    style = if (spec.kind == KeyKind.SCIENTIFIC) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleLarge,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun keypadRows(): List<List<KeypadButtonSpec>> {
    fun digit(d: Char) = KeypadButtonSpec("$d", KeyKind.DIGIT, "key_$d", action = CalculatorAction.Digit(d))
    fun op(symbol: Char, tag: String, description: String) =
        KeypadButtonSpec("$symbol", KeyKind.OPERATOR, tag, description, action = CalculatorAction.Operator(symbol))
    return listOf(
        listOf(
            KeypadButtonSpec("C", KeyKind.UTILITY, "key_clear", stringResource(R.string.cd_clear), action = CalculatorAction.Clear),
            KeypadButtonSpec(
                "⌫", KeyKind.UTILITY, "key_backspace", stringResource(R.string.cd_backspace),
                icon = Icons.AutoMirrored.Rounded.Backspace, action = CalculatorAction.Backspace
            ),
            KeypadButtonSpec("%", KeyKind.UTILITY, "key_percent", stringResource(R.string.cd_percent), action = CalculatorAction.Percent),
            op(CalculatorEngine.OP_DIV, "key_divide", stringResource(R.string.cd_divide))
        ),
        listOf(digit('7'), digit('8'), digit('9'), op(CalculatorEngine.OP_MUL, "key_multiply", stringResource(R.string.cd_multiply))),
        listOf(digit('4'), digit('5'), digit('6'), op(CalculatorEngine.OP_SUB, "key_subtract", stringResource(R.string.cd_subtract))),
        listOf(digit('1'), digit('2'), digit('3'), op(CalculatorEngine.OP_ADD, "key_add", stringResource(R.string.cd_add))),
        listOf(
            KeypadButtonSpec("±", KeyKind.UTILITY, "key_sign", stringResource(R.string.cd_toggle_sign), action = CalculatorAction.ToggleSign),
            digit('0'),
            KeypadButtonSpec(".", KeyKind.DIGIT, "key_decimal", stringResource(R.string.cd_decimal), action = CalculatorAction.Decimal),
            KeypadButtonSpec("=", KeyKind.EQUALS, "key_equals", stringResource(R.string.cd_equals), action = CalculatorAction.Equals)
        )
    )
}

@Composable
private fun scientificRows(): List<List<KeypadButtonSpec>> {
    fun sci(label: String, tag: String, action: CalculatorAction, description: String? = null) =
        KeypadButtonSpec(label, KeyKind.SCIENTIFIC, tag, description, action = action)
    fun fn(name: String, tag: String) = sci(name, tag, CalculatorAction.Function("$name("))
    return listOf(
        listOf(fn("sin", "key_sin"), fn("cos", "key_cos"), fn("tan", "key_tan"), fn("log", "key_log"), fn("ln", "key_ln"), fn("√", "key_sqrt")),
        listOf(
            sci("π", "key_pi", CalculatorAction.Constant('π')),
            sci("e", "key_e", CalculatorAction.Constant('e')),
            sci("x²", "key_square", CalculatorAction.Square),
            sci("xʸ", "key_power", CalculatorAction.Power),
            sci("n!", "key_factorial", CalculatorAction.Factorial),
            sci("(", "key_open_paren", CalculatorAction.OpenParen, stringResource(R.string.cd_open_paren)),
            sci(")", "key_close_paren", CalculatorAction.CloseParen, stringResource(R.string.cd_close_paren))
        ),
        listOf(
            sci("MC", "key_mc", CalculatorAction.MemoryClear, stringResource(R.string.cd_memory_clear)),
            sci("MR", "key_mr", CalculatorAction.MemoryRecall, stringResource(R.string.cd_memory_recall)),
            sci("M+", "key_mplus", CalculatorAction.MemoryAdd, stringResource(R.string.cd_memory_add)),
            sci("M−", "key_mminus", CalculatorAction.MemorySubtract, stringResource(R.string.cd_memory_subtract))
        )
    )
}
