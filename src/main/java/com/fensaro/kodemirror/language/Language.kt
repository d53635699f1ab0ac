/*
 * Provides regex highlighting, bracket matching, indentation of typed closers and folding. The
 * first Language given to the language facet is used; the highlighter runs every rule over the
 * whole text and colours matches with the configured styles. matchBracket serves the bracket
 * highlight, indentOnInput and fold ranges. Folds are a state field of ranges from a line's end to
 * the end of the last hidden line. They are mapped through each transaction, toggled by an effect
 * and read by the view through foldedRanges, and the gutter and keymap find candidate ranges with
 * foldable.
 */
package com.fensaro.kodemirror.language

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.*

enum class Tag { KEYWORD, STRING, COMMENT, NUMBER }

/** Each rule tags what its regex matches; where two overlap, the later wins. */
class Language(val name: String, val rules: List<Pair<Regex, Tag>>)

/**
 * Uses the first configured language, or null when none is given.
 */
val language = Facet<Language, Language?> { it.firstOrNull() }

class HighlightStyle(val colors: Map<Tag, Color>)

val defaultHighlightStyle = HighlightStyle(mapOf(
    Tag.KEYWORD to Color(0xFFC678DD), Tag.STRING to Color(0xFF98C379),
    Tag.COMMENT to Color(0xFF7F848E), Tag.NUMBER to Color(0xFFD19A66)
))

private val highlightStyles = Facet.define<Pair<HighlightStyle, Boolean>>()

private val highlighter = decorations.of { state, _ ->
    val styles = state.facet(highlightStyles).let { all -> all.filter { !it.second }.ifEmpty { all } }
    /**
     * Each match gets one span per style that has a colour for its tag, with an end-exclusive
     * range, hence last + 1.
     */
    state.facet(language)?.rules.orEmpty().flatMap { (regex, tag) ->
        regex.findAll(state.doc.text).flatMap { m ->
            styles.mapNotNull { it.first.colors[tag] }.map { AnnotatedString.Range(SpanStyle(it), m.range.first, m.range.last + 1) }
        }
    }
}

/** Colours tagged text; a [fallback] style counts only when no other is configured. */
fun syntaxHighlighting(style: HighlightStyle, fallback: Boolean = false): Extension =
    extensionListOf(highlightStyles.of(style to fallback), highlighter)

private const val BRACKETS = "()[]{}"

/**
 * Walks from at towards the partner, forward for an opener and back for a closer, counting the
 * same bracket +1 and its partner -1, and returns where the depth reaches 0. Other bracket kinds
 * are ignored. E.g. "(a(b))" from 0 gives depths 1, 2, 1, 0 and returns 5; a non-bracket or no
 * partner gives null.
 */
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

fun bracketMatching(): Extension = decorations.of { state, theme ->
    val text = state.doc.text
    val head = state.selection.main.head.value
    // Prefers the bracket just before the cursor, then the one after it; getOrElse turns
    // out-of-range indices into a space, which is no bracket.
    val at = listOf(head - 1, head).firstOrNull { text.getOrElse(it) { ' ' } in BRACKETS }
    val match = at?.let { matchBracket(text, it) }
    // A bracket without a partner is marked alone in the non-matching colour.
    val color = if (match == null) theme.nonMatchingBracketBackground else theme.matchingBracketBackground
    listOfNotNull(at, match).map { AnnotatedString.Range(SpanStyle(background = color), it, it + 1) }
}

private val leading = { s: String -> s.takeWhile { it == ' ' || it == '\t' } }

/** A closing bracket typed after only blanks takes the indent of its opener's line. */
val indentOnInput: Extension = inputHandlers.of { session, typed ->
    val doc = session.state.doc
    val head = session.state.selection.main.head.value
    val line = doc.lineAt(DocPos(head))
    // Matching runs on the text with the typed char already in place, so it starts from the new
    // closer at head.
    val text = doc.text.replaceRange(head, head, typed)
    // Only a closer typed where the line before head is blank is handled.
    val open = if (typed in ")]}" && text.substring(line.from, head).isBlank()) matchBracket(text, head) else null
    if (open != null) {
        val indent = leading(doc.lineAt(DocPos(open)).text)
        // Replaces the blanks before head with the opener line's indent plus the closer, so the
        // handler inserts the char itself.
        session.dispatch(TransactionSpec(listOf(ChangeSpec(line.from, head, indent + typed))))
    }
    open != null
}

private val toggleFold = StateEffectType<IntRange>()

private val foldState = StateField.define(
    StateFieldSpec({ emptyList<IntRange>() }) { folds: List<IntRange>, tr ->
        val mapped = folds.map { tr.mapPos(it.first)..tr.mapPos(it.last) }.filter { it.first < it.last }
        val t = tr.effect(toggleFold)
        // Toggling an equal range removes it; IntRange equality compares both ends.
        if (t == null) mapped else if (t in mapped) mapped.minusElement(t) else mapped.plusElement(t)
    }
)

/** The more indented lines after the line, or the lines inside the bracket it opens. */
private fun foldable(state: EditorState, lineStart: Int): IntRange? {
    val doc = state.doc
    val line = doc.lineAt(DocPos(lineStart))
    var last = line
    // Takes the following lines indented deeper than this one, skipping blank lines, and stops at
    // the first non-blank line that is not.
    for (n in line.number.value + 1..doc.lines) {
        val next = doc.line(LineNumber(n))
        if (next.text.isBlank()) continue
        if (leading(next.text).length <= leading(line.text).length) break
        last = next
    }
    // Looks at the line's last char before trailing blanks; for an empty line the index is -1 and
    // matchBracket returns null.
    val close = matchBracket(doc.text, line.from + line.text.trimEnd().length - 1)
    // Used only when no deeper lines were found: the range ends on the line before the closer, so
    // the closer's line stays visible.
    if (last == line && close != null && close > line.to) last = doc.line(LineNumber(doc.lineAt(DocPos(close)).number.value - 1))
    // Runs from this line's end, so the line itself stays shown; null when nothing after it
    // qualifies.
    return if (last.to > line.to) line.to..last.to else null
}

/**
 * A fold belongs to a line when it starts at that line's end.
 */
private fun folded(state: EditorState, lineStart: Int) =
    state.field(foldState, false).orEmpty().firstOrNull { it.first == state.doc.lineAt(DocPos(lineStart)).to }

private class FoldMarker(val open: Boolean) : GutterMarker() {
    @Composable
    override fun Content(theme: EditorTheme) =
        BasicText(if (open) "\u25BE" else "\u25B8", style = LocalContentTextStyle.current.copy(theme.gutterForeground))
}

/**
 * Returns false for a null range, so the key falls through to other bindings.
 */
private fun toggle(session: EditorSession, range: IntRange?): Boolean {
    if (range != null) session.dispatch(TransactionSpec(effects = listOf(toggleFold.of(range))))
    return range != null
}

/**
 * The gutter shows the closed marker on folded lines and the open marker on foldable ones; a click
 * toggles the fold that exists, else the foldable range.
 */
fun foldGutter(): Extension = extensionListOf(
    foldState,
    foldedRanges.of { it.field(foldState).orEmpty() },
    gutter(
        GutterConfig(
            type = GutterType.Custom("fold"),
            lineMarker = { s, from ->
                if (folded(s.state, from) != null) FoldMarker(false) else foldable(s.state, from)?.let { FoldMarker(true) }
            },
            lineMarkerClick = { s, from -> toggle(s, folded(s.state, from) ?: foldable(s.state, from)) }
        )
    )
)

val foldKeymap: List<KeyBinding> = listOf(
    KeyBinding("Mod-Shift-[", { s -> s.state.doc.lineAt(s.state.selection.main.head).from.let { toggle(s, if (folded(s.state, it) == null) foldable(s.state, it) else null) } }),
    KeyBinding("Mod-Shift-]", { s -> toggle(s, folded(s.state, s.state.doc.lineAt(s.state.selection.main.head).from)) })
)
