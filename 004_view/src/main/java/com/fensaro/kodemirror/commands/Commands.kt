package com.fensaro.kodemirror.commands

import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.EditorSession
import com.fensaro.kodemirror.view.KeyBinding

/** Moves each range's head [to] a new place; with [extend] its anchor stays. */
private fun move(extend: Boolean, to: (EditorState, Int) -> Int): (EditorSession) -> Boolean = { s ->
    val sel = s.state.selection
    s.dispatch(TransactionSpec(selection = EditorSelection(sel.ranges.map {
        val head = to(s.state, it.head.value).coerceIn(0, s.state.doc.text.length)
        SelectionRange(if (extend) it.anchor else head, head)
    }, sel.mainIndex)))
    true
}

private fun keys(key: String, to: (EditorState, Int) -> Int) = KeyBinding(key, move(false, to), move(true, to))

/** Moves by [lines] lines, keeping the column where the line is long enough. */
private fun vertical(lines: Int) = { state: EditorState, head: Int ->
    val line = state.doc.lineAt(DocPos(head))
    val n = line.number.value + lines
    if (n < 1) 0 else if (n > state.doc.lines) state.doc.text.length
    else state.doc.line(LineNumber(n)).run { minOf(from + head - line.from, to) }
}

private fun change(change: (EditorState, SelectionRange) -> ChangeSpec): (EditorSession) -> Boolean = { s ->
    s.dispatch(TransactionSpec(s.state.selection.ranges.map { change(s.state, it) }))
    true
}

private fun delete(by: Int) = change { s, r ->
    val p = (r.from + by).coerceIn(0, s.doc.text.length)
    if (r.from < r.to) ChangeSpec(r.from, r.to) else ChangeSpec(minOf(p, r.from), maxOf(p, r.from))
}

private val undoEffect = StateEffectType<Boolean>()

/** Docs and selections to go back to: [done] by undo, [undone] by redo, the latest last. */
private class History(val done: List<Pair<Text, EditorSelection>>, val undone: List<Pair<Text, EditorSelection>>)

private val historyField = StateField.define(
    StateFieldSpec({ History(emptyList(), emptyList()) }) { h: History, tr ->
        val before = tr.startState.doc to tr.startState.selection
        when (tr.effect(undoEffect)) {
            true -> History(h.done.dropLast(1), h.undone + before)
            false -> History(h.done + before, h.undone.dropLast(1))
            null -> if (tr.docChanged) History(h.done + before, emptyList()) else h
        }
    }
)

fun history(): Extension = historyField

/** Goes back to the latest doc and selection of the undo (or redo) list. */
private fun undo(undo: Boolean): (EditorSession) -> Boolean = { s ->
    val h = s.state.field(historyField, false)
    val (doc, selection) = (if (undo) h?.done else h?.undone)?.lastOrNull() ?: (null to null)
    if (doc != null) {
        val now = s.state.doc.text
        val start = now.commonPrefixWith(doc.text).length
        val end = now.drop(start).commonSuffixWith(doc.text.drop(start)).length
        val change = ChangeSpec(start, now.length - end, doc.text.substring(start, doc.text.length - end))
        s.dispatch(TransactionSpec(listOf(change), selection, listOf(undoEffect.of(undo))))
    }
    doc != null
}

/** Cursor motion (with Shift, selection), deletion, newline with indent, select all, undo and redo. */
val defaultKeymap: List<KeyBinding> = listOf(
    keys("ArrowLeft") { _, p -> p - 1 },
    keys("ArrowRight") { _, p -> p + 1 },
    keys("ArrowUp", vertical(-1)),
    keys("ArrowDown", vertical(1)),
    keys("Home") { s, p -> s.doc.lineAt(DocPos(p)).from },
    keys("End") { s, p -> s.doc.lineAt(DocPos(p)).to },
    KeyBinding("Backspace", delete(-1)),
    KeyBinding("Delete", delete(1)),
    KeyBinding("Enter", change { s, r -> ChangeSpec(r.from, r.to, "\n" + s.doc.lineAt(r.head).text.takeWhile { it == ' ' || it == '\t' }) }),
    KeyBinding("Mod-a", { s ->
        s.dispatch(TransactionSpec(selection = EditorSelection.single(0, s.state.doc.text.length)))
        true
    }),
    KeyBinding("Mod-z", undo(true)),
    KeyBinding("Mod-y", undo(false)),
    KeyBinding("Mod-Shift-z", undo(false))
)
