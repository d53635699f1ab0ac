package com.fensaro.kodemirror.language

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.*

enum class Tag { KEYWORD, STRING, COMMENT, NUMBER }

/** A language: each rule tags what its regex matches; where two overlap, the later one wins. */
class Language(val name: String, val rules: List<Pair<Regex, Tag>>)

val language = Facet<Language, Language?> { it.firstOrNull() }

class HighlightStyle(val colors: Map<Tag, Color>)

val defaultHighlightStyle = HighlightStyle(
    mapOf(
        Tag.KEYWORD to Color(0xFFC678DD), Tag.STRING to Color(0xFF98C379),
        Tag.COMMENT to Color(0xFF7F848E), Tag.NUMBER to Color(0xFFD19A66)
    )
)

private val highlightStyles = Facet.define<Pair<HighlightStyle, Boolean>>()

private val highlighter = decorations.of { state, _ ->
    val styles = state.facet(highlightStyles).let { all -> all.filter { !it.second }.ifEmpty { all } }
    state.facet(language)?.rules.orEmpty().flatMap { (regex, tag) ->
        regex.findAll(state.doc.text).flatMap { m ->
            styles.mapNotNull { it.first.colors[tag] }.map { AnnotatedString.Range(SpanStyle(it), m.range.first, m.range.last + 1) }
        }
    }
}

/** Colours the language's tagged text by [style]; a [fallback] style counts only when no other is configured. */
fun syntaxHighlighting(style: HighlightStyle, fallback: Boolean = false): Extension =
    extensionListOf(highlightStyles.of(style to fallback), highlighter)

private const val BRACKETS = "()[]{}"

internal fun matchBracket(text: String, at: Int): Int? {
    val i = BRACKETS.indexOf(text.getOrNull(at) ?: return null)
    if (i < 0) return null
    val step = if (i % 2 == 0) 1 else -1
    var depth = 0
    var p = at
    while (p in text.indices) {
        when (text[p]) {
            BRACKETS[i] -> depth++
            BRACKETS[i + step] -> if (--depth == 0) return p
        }
        p += step
    }
    return null
}

/** Marks the bracket before or after the cursor, and its match or that it has none. */
fun bracketMatching(): Extension = decorations.of { state, theme ->
    val text = state.doc.text
    val head = state.selection.main.head.value
    val at = listOf(head - 1, head).firstOrNull { text.getOrElse(it) { ' ' } in BRACKETS }
    val match = at?.let { matchBracket(text, it) }
    val color = if (match == null) theme.nonMatchingBracketBackground else theme.matchingBracketBackground
    listOfNotNull(at, match).map { AnnotatedString.Range(SpanStyle(background = color), it, it + 1) }
}

private val leading = { s: String -> s.takeWhile { it == ' ' || it == '\t' } }

/** Typing a closing bracket where only blanks stand before it on its line indents it like the opening one's line. */
val indentOnInput: Extension = inputHandlers.of { session, typed ->
    val doc = session.state.doc
    val head = session.state.selection.main.head.value
    val line = doc.lineAt(DocPos(head))
    val text = doc.text.replaceRange(head, head, typed)
    val open = if (typed in ")]}" && text.substring(line.from, head).isBlank()) matchBracket(text, head) else null
    if (open != null) {
        val indent = leading(doc.lineAt(DocPos(open)).text)
        session.dispatch(TransactionSpec(listOf(ChangeSpec(line.from, head, indent + typed))))
    }
    open != null
}

private val foldEffect = StateEffectType<IntRange>()
private val unfoldEffect = StateEffectType<IntRange>()

private val foldState = StateField.define(
    StateFieldSpec({ emptyList<IntRange>() }) { folds: List<IntRange>, tr ->
        folds.map { tr.mapPos(it.first)..tr.mapPos(it.last) }.filter { it.first < it.last } +
            listOfNotNull(tr.effect(foldEffect)) - listOfNotNull(tr.effect(unfoldEffect)).toSet()
    }
)

/** What the line at [lineStart] can fold: the more indented lines after it, or the lines inside the bracket it opens. */
private fun foldable(state: EditorState, lineStart: Int): IntRange? {
    val doc = state.doc
    val line = doc.lineAt(DocPos(lineStart))
    val indent = leading(line.text).length
    var last = line
    for (n in line.number.value + 1..doc.lines) {
        val next = doc.line(LineNumber(n))
        if (next.text.isBlank()) continue
        if (leading(next.text).length <= indent) break
        last = next
    }
    val close = matchBracket(doc.text, line.from + line.text.trimEnd().length - 1)
    if (last == line && close != null && close > line.to) last = doc.lineAt(DocPos(close)).let { doc.line(LineNumber(it.number.value - 1)) }
    return if (last.to > line.to) line.to..last.to else null
}

private fun folded(state: EditorState, lineStart: Int) =
    state.field(foldState, false).orEmpty().firstOrNull { it.first == state.doc.lineAt(DocPos(lineStart)).to }

private class FoldMarker(val open: Boolean) : GutterMarker() {
    @Composable
    override fun Content(theme: EditorTheme) =
        BasicText(if (open) "\u25BE" else "\u25B8", style = LocalContentTextStyle.current.copy(theme.gutterForeground))
}

private fun toggle(session: EditorSession, lineStart: Int, fold: Boolean): Boolean {
    val range = (if (fold) foldable(session.state, lineStart) else folded(session.state, lineStart)) ?: return false
    session.dispatch(TransactionSpec(effects = listOf((if (fold) foldEffect else unfoldEffect).of(range))))
    return true
}

/** A gutter marking the lines that can fold or are folded; a click folds or unfolds. */
fun foldGutter(): Extension = extensionListOf(
    foldState,
    foldedRanges.of { it.field(foldState).orEmpty() },
    gutter(
        GutterConfig(
            type = GutterType.Custom("fold"),
            lineMarker = { s, from ->
                if (folded(s.state, from) != null) FoldMarker(false) else foldable(s.state, from)?.let { FoldMarker(true) }
            },
            lineMarkerClick = { s, from -> toggle(s, from, folded(s.state, from) == null) }
        )
    )
)

/** Mod-Shift-[ folds the cursor's line, Mod-Shift-] unfolds it. */
val foldKeymap: List<KeyBinding> = listOf(true, false).map { fold ->
    KeyBinding(if (fold) "Mod-Shift-[" else "Mod-Shift-]", { toggle(it, it.state.doc.lineAt(it.state.selection.main.head).from, fold) })
}
