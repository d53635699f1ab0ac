/*
 * Keeps diagnostics in a state field that setDiagnosticsEffect replaces whole and that is
 * otherwise mapped through each edit. F8 moves the cursor to the next diagnostic. Theme keys carry
 * the colour of each severity.
 */
package com.fensaro.kodemirror.lint

import androidx.compose.ui.graphics.Color
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.KeyBinding
import com.fensaro.kodemirror.view.ThemeKey

/** From least to most severe. */
enum class Severity { HINT, INFO, WARNING, ERROR }

class Diagnostic(val from: Int, val to: Int, val severity: Severity, val message: String)

class LintGutterConfig(
    val markerFilter: ((List<Diagnostic>) -> List<Diagnostic>)? = null,
    val tooltipFilter: ((List<Diagnostic>) -> List<Diagnostic>)? = null
)

val lintErrorColor = ThemeKey(Color(0xFFE53935))
val lintWarningColor = ThemeKey(Color(0xFFFB8C00))
val lintInfoColor = ThemeKey(Color(0xFF1E88E5))
val lintHintColor = ThemeKey(Color(0xFF9E9E9E))

val setDiagnosticsEffect = StateEffectType<List<Diagnostic>>()

class LintState(val diagnostics: List<Diagnostic>)

/** The state's diagnostics; they follow edits. */
val lintState = StateField.define(
    StateFieldSpec({ LintState(emptyList()) }) { s: LintState, tr ->
        LintState(tr.effect(setDiagnosticsEffect) ?: s.diagnostics.map {
            Diagnostic(tr.mapPos(it.from), tr.mapPos(it.to), it.severity, it.message)
        })
    }
)

val lintKeymap: List<KeyBinding> = listOf(
    KeyBinding("F8", { s ->
        val all = s.state.field(lintState, false)?.diagnostics.orEmpty().sortedBy { it.from }
        // Takes the first diagnostic starting after the cursor and wraps to the first one; false
        // when there is none.
        val next = all.firstOrNull { it.from > s.state.selection.main.head.value } ?: all.firstOrNull()
        if (next != null) s.dispatch(TransactionSpec(selection = EditorSelection.single(next.from)))
        next != null
    })
)
