package com.fensaro.kodemirror.view

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Visual configuration for the editor.
 *
 * Well-known colors are properties of this class, so they can be changed with
 * `.copy(...)` (e.g. `theme.copy(background = ..., foreground = ...)`). Typed theme-extension
 * values introduced by extensions live in the [extras] map and are read via `theme[key]`,
 * falling back to the key's default when absent.
 */
@Immutable
data class EditorTheme(
    val background: Color = Color(0xFF282C34),
    val foreground: Color = Color(0xFFABB2BF),
    val cursor: Color = Color(0xFF528BFF),
    val selection: Color = Color(0xFF3E4451),
    val activeLineBackground: Color = Color(0x0B6699FF),
    val gutterBackground: Color = Color(0xFF282C34),
    val gutterForeground: Color = Color(0xFF7D8799),
    val gutterActiveForeground: Color = Color(0xFFCCCCCC),
    val gutterBorderColor: Color = Color.Transparent,
    val searchMatchBackground: Color = Color(0x5972A1FF),
    val searchMatchSelectedBackground: Color = Color(0x2F6199FF),
    val selectionMatchBackground: Color = Color(0x1AAAFE66),
    val matchingBracketBackground: Color = Color(0x4400CC00),
    val nonMatchingBracketBackground: Color = Color(0x44CC0000),
    val panelBackground: Color = Color(0xFF282C34),
    val panelBorderColor: Color = Color(0xFF555555),
    val buttonBackground: Color = Color(0xFF393939),
    val buttonBorderColor: Color = Color(0xFF888888),
    val inputBackground: Color = Color(0xFF282C34),
    val inputBorderColor: Color = Color(0xFF555555),
    val tooltipBackground: Color = Color(0xFF353A42),
    val foldPlaceholderColor: Color = Color(0xFFDDDDDD),
    val foldPlaceholderBackground: Color = Color(0x33EEEEEE),
    val activeLineGutterBackground: Color = Color(0x0B6699FF),
    val dark: Boolean = true,
    val layout: EditorLayout = EditorLayout(),
    val extras: Map<ThemeKey<*>, Any> = emptyMap()
) {
    /**
     * Extras are stored as Any, so the cast is unchecked and erased at runtime: a value stored
     * under a key must be of that key's type, or the mismatch only surfaces as a
     * ClassCastException where the caller uses the result. A key with no entry in extras yields
     * key.default, so extensions can read their keys without the theme being configured for them.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(key: ThemeKey<T>): T =
        if (extras.containsKey(key)) extras[key] as T else key.default
}

data class EditorLayout(
    val gutterStartPadding: Dp = 6.dp,
    val gutterEndPadding: Dp = 6.dp,
    val customGutterWidth: Dp = 14.dp
)

/** A typed theme value, read with `theme[key]`. */
class ThemeKey<T : Any>(val default: T)

val LocalEditorTheme = staticCompositionLocalOf { EditorTheme() }
