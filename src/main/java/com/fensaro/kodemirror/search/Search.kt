/*
 * Implements find and replace over a query held in a state field, paired with a panel-open flag.
 * Opening the panel adds the search extension (field, panel and match decorations) through an
 * appendConfig effect, so until then commands read the field with false and fall back to an empty
 * query. Each command recomputes matches over the whole text and then moves the selection or
 * dispatches changes. highlightSelectionMatches builds its own query and needs no field.
 */
package com.fensaro.kodemirror.search

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.*

/** What to search for; with [regexp], [replace] can use `$1` groups. */
data class SearchQuery(
    val search: String,
    val caseSensitive: Boolean = false,
    val regexp: Boolean = false,
    val replace: String = "",
    val wholeWord: Boolean = false
) {
    // runCatching turns an invalid regexp into null, so matches returns nothing instead of
    // throwing; plain searches are escaped to match literally.
    private val regex = if (search.isEmpty()) null else runCatching {
        val pattern = if (regexp) search else Regex.escape(search)
        // The non-capturing group keeps an alternation inside the word bounds.
        Regex(if (wholeWord) "\\b(?:$pattern)\\b" else pattern, if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
    }.getOrNull()

    /** Non-empty matches; none for an empty or invalid query. */
    fun matches(text: String) = regex?.findAll(text)?.filter { it.value.isNotEmpty() }?.toList().orEmpty()

    // With regexp the match text is run through the regex again so $1 groups resolve; a match only
    // exists when regex is non-null.
    fun replacement(match: MatchResult) = if (regexp) match.value.replace(regex!!, replace) else replace
}

val setSearchQuery = StateEffectType<SearchQuery>()

private val openPanel = StateEffectType<Boolean>()

/**
 * Holds the query and whether the panel is open; each effect replaces its half.
 */
private val searchState = StateField.define(
    StateFieldSpec({ SearchQuery("") to false }) { s: Pair<SearchQuery, Boolean>, tr ->
        (tr.effect(setSearchQuery) ?: s.first) to (tr.effect(openPanel) ?: s.second)
    }
)

val EditorState.searchQuery get() = field(searchState, false)?.first ?: SearchQuery("")

private val EditorState.matches get() = searchQuery.matches(doc.text)

/**
 * End-exclusive match end.
 */
private val MatchResult.end get() = range.last + 1

/**
 * True when the range exactly covers the match, in either direction.
 */
private fun SelectionRange.isAt(m: MatchResult) = from == m.range.first && to == m.end

private val search: Extension = extensionListOf(
    searchState,
    panels.of { if (it.state.field(searchState)!!.second) SearchPanel(it) },
    decorations.of { state, theme ->
        if (!state.field(searchState)!!.second) emptyList() else state.matches.map {
            // The match the main selection covers gets its own colour.
            val color = if (state.selection.main.isAt(it)) theme.searchMatchSelectedBackground else theme.searchMatchBackground
            AnnotatedString.Range(SpanStyle(background = color), it.range.first, it.end)
        }
    }
)

private fun toggle(view: EditorSession, open: Boolean): Boolean {
    // Sent on every open; the new state's config drops duplicates with distinct, so the extension
    // is added once.
    if (open) view.dispatch(TransactionSpec(effects = listOf(appendConfig.of(search))))
    // A separate transaction: a field added by appendConfig is created, not updated, in the
    // transaction that adds it, so openPanel sent there would be lost.
    view.dispatch(TransactionSpec(effects = listOf(openPanel.of(open))))
    return true
}

fun openSearchPanel(view: EditorSession) = toggle(view, true)

/**
 * Closing also returns focus to the editor.
 */
fun closeSearchPanel(view: EditorSession) = toggle(view, false).also { view.focus.requestFocus() }

private fun select(view: EditorSession, m: MatchResult?): Boolean {
    if (m != null) view.dispatch(TransactionSpec(selection = EditorSelection.single(m.range.first, m.end)))
    return m != null
}

/** Selects the next match after the selection, wrapping around. */
fun findNext(view: EditorSession) =
    view.state.matches.let { ms -> select(view, ms.firstOrNull { it.range.first >= view.state.selection.main.to } ?: ms.firstOrNull()) }

/**
 * The last match ending at or before the selection start, else the last overall.
 */
fun findPrevious(view: EditorSession) =
    view.state.matches.let { ms -> select(view, ms.lastOrNull { it.end <= view.state.selection.main.from } ?: ms.lastOrNull()) }

fun selectMatches(view: EditorSession): Boolean {
    val ms = view.state.matches
    // One range per match with the first as main; a state without allowMultipleSelections keeps
    // only that one.
    if (ms.isNotEmpty()) view.dispatch(TransactionSpec(selection = EditorSelection(ms.map { SelectionRange(it.range.first, it.end) })))
    return ms.isNotEmpty()
}

/** Without a selected match, only finds the next. */
fun replaceNext(view: EditorSession): Boolean {
    val sel = view.state.selection.main
    // Replaces only when the main selection covers a match exactly; otherwise it just moves to the
    // next match.
    val m = view.state.matches.firstOrNull { sel.isAt(it) } ?: return findNext(view)
    view.dispatch(TransactionSpec(listOf(ChangeSpec(sel.from, sel.to, view.state.searchQuery.replacement(m)))))
    // The mapped selection collapses to the end of the replacement, so the search continues after
    // it.
    return findNext(view)
}

fun replaceAll(view: EditorSession): Boolean {
    val ms = view.state.matches
    // All changes use start-doc offsets in one transaction; with no matches an empty transaction
    // is still dispatched.
    view.dispatch(TransactionSpec(ms.map { ChangeSpec(it.range.first, it.end, view.state.searchQuery.replacement(it)) }))
    return ms.isNotEmpty()
}

val searchKeymap: List<KeyBinding> = listOf(
    KeyBinding("Mod-f", ::openSearchPanel),
    KeyBinding("F3", ::findNext, ::findPrevious),
    KeyBinding("Mod-g", ::findNext),
    KeyBinding("Mod-Shift-g", ::findPrevious),
    KeyBinding("Escape", { it.state.field(searchState, false)?.second == true && closeSearchPanel(it) })
)

/** Marks the other occurrences of the selected text, or of the word at the cursor. */
fun highlightSelectionMatches(): Extension = decorations.of { state, theme ->
    val main = state.selection.main
    val text = state.doc.text
    // A word is used only when the selection is empty and the cursor lies inside it or at either
    // end.
    val word = Regex("\\w+").findAll(text).firstOrNull { main.from == main.to && main.from in it.range.first..it.end }
    // Otherwise the selected text is searched case-sensitively; an empty selection with no word
    // gives an empty query and no marks.
    val query = SearchQuery(word?.value ?: text.substring(main.from, main.to), true, wholeWord = word != null)
    // Skips the occurrence under the cursor or selection itself.
    query.matches(text).filter { it.range.first != (word?.range?.first ?: main.from) }
        .map { AnnotatedString.Range(SpanStyle(background = theme.selectionMatchBackground), it.range.first, it.end) }
}
