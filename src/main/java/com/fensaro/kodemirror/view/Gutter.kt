/*
 * Renders one line's gutter in Compose from the configurations collected in the gutters facet.
 * Extensions add GutterConfig values through gutter(). GutterView reads the facet on each
 * composition and walks the configs in facet order. It draws a right-aligned line number for
 * LineNumbers configs and a fixed-width marker box for configs with a lineMarker. The active line
 * is the one holding the main selection head: it recolours the number, and it gets a row
 * background when any ActiveLineGutter config exists.
 */
package com.fensaro.kodemirror.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.fensaro.kodemirror.state.Extension
import com.fensaro.kodemirror.state.Facet
import com.fensaro.kodemirror.state.LineNumber

/**
 * Facet for gutter configurations.
 */
val gutters = Facet.define<GutterConfig>()

/**
 * Create a gutter with the given configuration.
 */
fun gutter(config: GutterConfig): Extension = gutters.of(config)

/**
 * Composable that renders the gutter elements for the given line.
 */
@Composable
fun GutterView(session: EditorSession, lineNumber: Int, modifier: Modifier = Modifier) {
    val theme = LocalEditorTheme.current
    val ln = LineNumber(lineNumber)
    val isActive = session.state.doc.lineAt(
        session.state.selection.main.head
    ).number == ln
    // Markers and click handlers receive line.from, the line's start offset, not the 1-based
    // number.
    val line = session.state.doc.line(ln)

    val gutterConfigs = session.state.facet(gutters)
    // An ActiveLineGutter config draws no element of its own; this background on the active row is
    // its only effect.
    val hasActiveLineGutter = isActive && gutterConfigs.any {
        it.type == GutterType.ActiveLineGutter
    }

    val effectiveModifier = if (hasActiveLineGutter) {
        modifier.background(theme.activeLineGutterBackground)
    } else {
        modifier
    }

    Row(
        modifier = effectiveModifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A config that is neither LineNumbers nor carries a lineMarker adds nothing to the row.
        for (c in gutterConfigs) {
            // This check comes before the lineMarker check, so the null-returning marker in
            // lineNumbers is never called.
            if (c.type == GutterType.LineNumbers) {
                // Line number gutter
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = theme.layout.gutterStartPadding,
                            end = theme.layout.gutterEndPadding
                        ),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    val contentStyle = LocalContentTextStyle.current
                    // The number uses the ambient content style, recoloured on the active row and
                    // end-aligned in a box weighted to take the row's leftover width.
                    BasicText(
                        text = "$lineNumber",
                        style = contentStyle
                            .copy(
                                color = if (isActive) theme.gutterActiveForeground
                                else theme.gutterForeground,
                                textAlign = TextAlign.End
                            )
                    )
                }
            } else if (c.lineMarker != null) {
                // Custom gutter
                val clickHandler = c.lineMarkerClick
                var gutterMod = Modifier.width(theme.layout.customGutterWidth)
                if (clickHandler != null) {
                    // The handler gets the line's start offset, so it finds the line by position.
                    gutterMod = gutterMod.clickable { clickHandler(session, line.from) }
                }

                Box(
                    modifier = gutterMod,
                    contentAlignment = Alignment.Center
                ) {
                    // The marker is recomputed when the line start or doc text changes. Without
                    // markerChanged, the state is also a key, so it is recomputed when the state
                    // changes. With markerChanged, only a change in session.markerVersion adds a
                    // recompute.
                    val marker = remember(
                        line.from, session.state.doc.text,
                        if (c.markerChanged == null) session.state else session.markerVersion
                    ) { c.lineMarker(session, line.from) }
                    // A null marker still leaves the fixed-width box, which keeps the custom
                    // columns the same width on every row.
                    if (marker != null) {
                        marker.Content(theme)
                    }
                }
            }
        }
    }
}

/**
 * Facet for custom gutter extensions.
 */
val lineNumberMarkers = Facet.define<(EditorSession, Int) -> GutterMarker?>()

/**
 * Add line numbers to the gutter.
 */
val lineNumbers: Extension = gutter(
    GutterConfig(
        type = GutterType.LineNumbers,
        lineMarker = { _, _ -> null }
    )
)

/**
 * Highlight the active line in the gutter.
 */
val highlightActiveLineGutter: Extension = gutter(
    GutterConfig(type = GutterType.ActiveLineGutter)
)

/**
 * GutterView handles only LineNumbers and ActiveLineGutter specially. Custom is a data class, so
 * two Custom values with the same name are equal.
 */
sealed class GutterType {
    object LineNumbers : GutterType()
    object ActiveLineGutter : GutterType()
    data class Custom(val name: String) : GutterType()
}

/** Markers get a line's start; with [markerChanged] they are asked again only when it or the doc changes. */
class GutterConfig(
    val type: GutterType,
    val lineMarker: ((EditorSession, Int) -> GutterMarker?)? = null,
    val lineMarkerClick: ((EditorSession, Int) -> Unit)? = null,
    val markerChanged: ((ViewUpdate) -> Boolean)? = null
)

/**
 * Content is drawn centred in the custom gutter box and receives the theme read from
 * LocalEditorTheme.
 */
abstract class GutterMarker {
    @Composable
    abstract fun Content(theme: EditorTheme)
}
