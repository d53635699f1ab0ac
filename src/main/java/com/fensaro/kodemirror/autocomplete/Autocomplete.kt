/*
 * Offers word completion, auto-closing of brackets and quotes, and deletion of an empty pair. A
 * state field holds the open completion list. An effect from the keymap sets it, typing recomputes
 * it, and a tooltip draws it at the word's start. Keymap commands read the field and dispatch a
 * new list, or null, through setCompletion, so closing the list is an ordinary transaction.
 * Bracket closing runs as an input handler over the PAIRS string.
 */
package com.fensaro.kodemirror.autocomplete

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.*

private data class Completion(val from: Int, val options: List<String>, val selected: Int = 0)

/**
 * The prefix is the run of word characters just before head, possibly empty, and the pattern can
 * match empty, so find always returns a match. Options are the distinct words of the whole doc
 * that start with the prefix, except the prefix itself. E.g. text "foo fo" with head 6 gives
 * prefix "fo", options ["foo"] and from 4.
 */
private fun complete(doc: Text, head: Int): Completion? {
    val prefix = Regex("\\w*$").find(doc.text.substring(0, head))!!.value
    val options = Regex("\\w+").findAll(doc.text).map { it.value }.filter { it.startsWith(prefix) && it != prefix }.distinct().toList()
    return if (options.isEmpty()) null else Completion(head - prefix.length, options)
}

private val setCompletion = StateEffectType<Completion?>()

private val completionState = StateField.define(
    StateFieldSpec({ null }) { c: Completion?, tr ->
        val set = tr.effects.firstNotNullOfOrNull { it.asType(setCompletion) }
        // True only for a transaction with exactly one change whose insert is a single word
        // character, so a paste or a multi-cursor edit does not open the list.
        val typed = tr.changes.singleOrNull()?.insert?.matches(Regex("\\w")) == true
        // An explicit effect wins. Otherwise a doc change recomputes the list when one is open or
        // a word character was typed, and that can give null and close it. A cursor move with no
        // doc change closes the list.
        when {
            set != null -> set.value
            tr.docChanged && (c != null || typed) -> complete(tr.doc, tr.selection.main.head.value)
            tr.selection.main.head != tr.startState.selection.main.head -> null
            else -> c
        }
    }
)

/** Lists the doc's words that start with the typed word; Ctrl-Space opens it too. */
fun autocompletion(): Extension = extensionListOf(
    completionState,
    tooltips.of { s, _ ->
        s.state.field(completionState)?.let { c ->
            Tooltip(c.from) {
                // The option at the selected index gets the selection colour as its background.
                val theme = LocalEditorTheme.current
                Column {
                    c.options.forEachIndexed { i, o ->
                        val background = if (i == c.selected) theme.selection else theme.tooltipBackground
                        BasicText(o, Modifier.background(background), LocalContentTextStyle.current.copy(theme.foreground))
                    }
                }
            }
        }
    }
)

/**
 * Runs only while a list is open, dispatching whatever next returns as the new list; returns false
 * when none is open, so the key falls through to other bindings.
 */
private fun withList(next: (EditorSession, Completion) -> Completion?): (EditorSession) -> Boolean = { s ->
    val c = s.state.field(completionState, false)
    if (c != null) s.dispatch(TransactionSpec(effects = listOf(setCompletion.of(next(s, c)))))
    c != null
}

/** While the list is open, arrows move, Enter takes and Escape closes. */
val completionKeymap: List<KeyBinding> = listOf(
    KeyBinding("Ctrl-Space", { s ->
        s.dispatch(TransactionSpec(effects = listOf(setCompletion.of(complete(s.state.doc, s.state.selection.main.head.value)))))
        // Returns true even when complete finds nothing; the effect then sets null.
        true
    }),
    KeyBinding("ArrowDown", withList { _, c -> c.copy(selected = (c.selected + 1).mod(c.options.size)) }),
    KeyBinding("ArrowUp", withList { _, c -> c.copy(selected = (c.selected - 1).mod(c.options.size)) }),
    KeyBinding("Enter", withList { s, c ->
        s.dispatch(TransactionSpec(listOf(ChangeSpec(c.from, s.state.selection.main.head.value, c.options[c.selected]))))
        // The replacing transaction recomputes the list because one was open; returning null makes
        // withList close it afterwards.
        null
    }),
    KeyBinding("Escape", withList { _, _ -> null })
)

/**
 * Each even index holds an opener and the next index its closer; a quote sits at both, so it both
 * opens and closes.
 */
private const val PAIRS = "()[]{}''\"\""

/** A typed bracket or quote gets its closer; a typed closer steps over one at the cursor. */
fun closeBrackets(): Extension = inputHandlers.of { s, typed ->
    val head = s.state.selection.main.head.value
    // Gives -1 for a char that is not in PAIRS, and -1 % 2 is -1, so such a char reaches the else
    // branch.
    val i = PAIRS.indexOf(typed)
    when {
        // lastIndexOf finds a quote at its odd index, so a quote typed before the same quote steps
        // over it instead of adding a pair.
        s.state.doc.text.startsWith(typed, head) && PAIRS.lastIndexOf(typed) % 2 == 1 ->
            s.dispatch(TransactionSpec(selection = EditorSelection.single(head + 1)))
        // An opener inserts itself and its closer and puts the cursor between them; e.g. "(" at
        // head 5 inserts "()" and leaves the cursor at 6.
        i % 2 == 0 -> s.dispatch(TransactionSpec(listOf(ChangeSpec(head, head, typed + PAIRS[i + 1])), EditorSelection.single(head + 1)))
        else -> return@of false
    }
    // Both handled branches report true, so the typed char is not inserted a second time.
    true
}

val closeBracketsKeymap: List<KeyBinding> = listOf(
    KeyBinding("Backspace", { s ->
        val head = s.state.selection.main.head.value
        // True when the chars at head-1 and head form one listed pair, such as "()" with the
        // cursor between; at the doc end take(2) gets one char and never matches.
        val between = head > 0 && s.state.doc.text.substring(head - 1).take(2) in PAIRS.chunked(2)
        if (between) s.dispatch(TransactionSpec(listOf(ChangeSpec(head - 1, head + 1))))
        between
    })
)
