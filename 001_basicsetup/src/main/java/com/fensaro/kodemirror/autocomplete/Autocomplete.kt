package com.fensaro.kodemirror.autocomplete

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.*

/** An open completion list: [options] replace the word from [from]; [selected] is highlighted. */
private data class Completion(val from: Int, val options: List<String>, val selected: Int = 0)

private fun complete(doc: Text, head: Int): Completion? {
    val prefix = Regex("\\w*$").find(doc.text.substring(0, head))!!.value
    val options = Regex("\\w+").findAll(doc.text).map { it.value }.filter { it.startsWith(prefix) && it != prefix }.distinct().toList()
    return if (options.isEmpty()) null else Completion(head - prefix.length, options)
}

private val setCompletion = StateEffectType<Completion?>()

private val completionState = StateField.define(
    StateFieldSpec({ null }) { c: Completion?, tr ->
        val set = tr.effects.firstNotNullOfOrNull { it.asType(setCompletion) }
        val typed = tr.changes.singleOrNull()?.insert?.matches(Regex("\\w")) == true
        when {
            set != null -> set.value
            tr.docChanged && (c != null || typed) -> complete(tr.doc, tr.selection.main.head.value)
            tr.selection.main.head != tr.startState.selection.main.head -> null
            else -> c
        }
    }
)

/** A list of the doc's words that start with the word being typed; Ctrl-Space opens it too. */
fun autocompletion(): Extension = extensionListOf(
    completionState,
    tooltips.of { s, _ ->
        s.state.field(completionState)?.let { c ->
            Tooltip(c.from) {
                val theme = LocalEditorTheme.current
                Column {
                    c.options.forEachIndexed { i, o ->
                        val selected = if (i == c.selected) Modifier.background(theme.selection) else Modifier
                        BasicText(o, selected, LocalContentTextStyle.current.copy(theme.foreground))
                    }
                }
            }
        }
    }
)

/** Sets the list to what [next] makes of the open one; false while none is open. */
private fun withList(next: (EditorSession, Completion) -> Completion?): (EditorSession) -> Boolean = { s ->
    val c = s.state.field(completionState, false)
    if (c != null) s.dispatch(TransactionSpec(effects = listOf(setCompletion.of(next(s, c)))))
    c != null
}

/** Ctrl-Space opens the list; while it is open, arrows move in it, Enter takes an entry, Escape closes it. */
val completionKeymap: List<KeyBinding> = listOf(
    KeyBinding("Ctrl-Space", { s ->
        s.dispatch(TransactionSpec(effects = listOf(setCompletion.of(complete(s.state.doc, s.state.selection.main.head.value)))))
        true
    }),
    KeyBinding("ArrowDown", withList { _, c -> c.copy(selected = (c.selected + 1).mod(c.options.size)) }),
    KeyBinding("ArrowUp", withList { _, c -> c.copy(selected = (c.selected - 1).mod(c.options.size)) }),
    KeyBinding("Enter", withList { s, c ->
        s.dispatch(TransactionSpec(listOf(ChangeSpec(c.from, s.state.selection.main.head.value, c.options[c.selected]))))
        null
    }),
    KeyBinding("Escape", withList { _, _ -> null })
)

private const val PAIRS = "()[]{}''\"\""

/** Typing an opening bracket or quote adds its closer; typing the closer after the cursor steps over it. */
fun closeBrackets(): Extension = inputHandlers.of { s, typed ->
    val head = s.state.selection.main.head.value
    val i = PAIRS.indexOf(typed)
    when {
        s.state.doc.text.getOrNull(head)?.toString() == typed && PAIRS.lastIndexOf(typed) % 2 == 1 ->
            s.dispatch(TransactionSpec(selection = EditorSelection.single(head + 1)))
        i % 2 == 0 -> s.dispatch(TransactionSpec(listOf(ChangeSpec(head, head, typed + PAIRS[i + 1])), EditorSelection.single(head + 1)))
        else -> return@of false
    }
    true
}

/** Backspace between an empty pair deletes both. */
val closeBracketsKeymap: List<KeyBinding> = listOf(
    KeyBinding("Backspace", { s ->
        val head = s.state.selection.main.head.value
        val between = head > 0 && s.state.doc.text.substring(head - 1).take(2) in PAIRS.chunked(2)
        if (between) s.dispatch(TransactionSpec(listOf(ChangeSpec(head - 1, head + 1))))
        between
    })
)
