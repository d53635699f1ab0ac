/*
 * Combines lintState, a custom "lint" gutter and a hover tooltip into one extension, with both
 * callbacks reading the same lint field. For each line, the gutter and the tooltip gather the
 * diagnostics that start on that line, apply the optional filter from config, and then show either
 * one marker for the highest severity or a list of the messages. A missing lint field is treated
 * as an empty diagnostic list.
 */
package com.fensaro.kodemirror.lint

import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.TextStyle
import com.fensaro.kodemirror.state.DocPos
import com.fensaro.kodemirror.state.Extension
import com.fensaro.kodemirror.state.extensionListOf
import com.fensaro.kodemirror.view.EditorSession
import com.fensaro.kodemirror.view.GutterConfig
import com.fensaro.kodemirror.view.GutterMarker
import com.fensaro.kodemirror.view.GutterType
import com.fensaro.kodemirror.view.LocalEditorTheme
import com.fensaro.kodemirror.view.Tooltip
import com.fensaro.kodemirror.view.ViewUpdate
import com.fensaro.kodemirror.view.gutter
import com.fensaro.kodemirror.view.hoverTooltip

/**
 * Creates a lint gutter plus hover tooltips using the given
 * [config] configuration.
 */
fun lintGutter(config: LintGutterConfig = LintGutterConfig()): Extension {
    val gutterExt = gutter(
        GutterConfig(
            type = GutterType.Custom("lint"),
            lineMarker = { view, lineStart ->
                gutterMarkerAt(config, view, lineStart)
            },
            markerChanged = { update -> hasSetDiagnostics(update) }
        )
    )
    val hoverExt = hoverTooltip { view, pos ->
        lintTooltip(config, view, pos)
    }
    // lintState is listed alongside the gutter and tooltip so the field they both read is
    // installed with them.
    return extensionListOf(lintState, gutterExt, hoverExt)
}

private fun gutterMarkerAt(config: LintGutterConfig, view: EditorSession, lineStart: Int): GutterMarker? {
    val value = view.state.field(lintState, false)
    val diagnostics = value?.diagnostics ?: emptyList()
    val line = view.state.doc.lineAt(DocPos(lineStart))
    // Only diag.from is tested, inclusive at both ends, so a diagnostic that begins on an earlier
    // line and runs onto this one is not counted here.
    val lineDiags = diagnostics.filter { diag ->
        diag.from >= line.from && diag.from <= line.to
    }
    val filtered = config.markerFilter?.invoke(lineDiags) ?: lineDiags
    if (filtered.isEmpty()) return null
    // Picks the greatest value by Severity's natural enum ordering, so one marker stands for every
    // diagnostic left on the line.
    val severity = filtered.maxOf { it.severity }
    return LintGutterMarker(severity)
}

/**
 * Markers are refreshed only when some transaction carries setDiagnosticsEffect, so ordinary edits
 * alone do not trigger a refresh.
 */
private fun hasSetDiagnostics(update: ViewUpdate): Boolean {
    return update.transactions.any { tr ->
        tr.effects.any { it.asType(setDiagnosticsEffect) != null }
    }
}

private fun lintTooltip(
    config: LintGutterConfig,
    view: EditorSession,
    pos: Int
): Tooltip? {
    val value = view.state.field(lintState, false)
    val diagnostics = value?.diagnostics ?: emptyList()
    val line = view.state.doc.lineAt(DocPos(pos))
    val lineDiags = diagnostics.filter { diag ->
        diag.from >= line.from && diag.from <= line.to
    }
    val filtered = config.tooltipFilter?.invoke(lineDiags) ?: lineDiags
    if (filtered.isEmpty()) return null
    // The tooltip is anchored at the line start rather than the hovered position, and its text
    // reads like "[warning] message", one diagnostic per line.
    return Tooltip(
        pos = line.from,
        create = {
            val theme = LocalEditorTheme.current
            BasicText(
                text = filtered.joinToString("\n") { diag ->
                    "[${diag.severity.name.lowercase()}] ${diag.message}"
                },
                style = TextStyle(color = theme.foreground)
            )
        }
    )
}
