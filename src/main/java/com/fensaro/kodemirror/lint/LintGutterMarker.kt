/*
 * Draws an 8dp themed circle whose colour follows the diagnostic severity. Equality by severity
 * alone lets the gutter treat markers on lines with the same top severity as interchangeable.
 */
package com.fensaro.kodemirror.lint

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fensaro.kodemirror.view.EditorTheme
import com.fensaro.kodemirror.view.GutterMarker

class LintGutterMarker(val severity: Severity) : GutterMarker() {
    /**
     * Equality and hash depend only on severity, so two markers of equal severity compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is LintGutterMarker && other.severity == severity

    override fun hashCode(): Int = severity.hashCode()

    @Composable
    override fun Content(theme: EditorTheme) {
        // The when has no else branch and covers four Severity values, so a new value would need
        // its own colour branch here.
        val color = when (severity) {
            Severity.ERROR -> theme[lintErrorColor]
            Severity.WARNING -> theme[lintWarningColor]
            Severity.INFO -> theme[lintInfoColor]
            Severity.HINT -> theme[lintHintColor]
        }
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color, CircleShape)
        )
    }
}
