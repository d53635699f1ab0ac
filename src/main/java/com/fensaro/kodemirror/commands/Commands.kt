/*
 * Supplies cursor motion, deletion, newline with indent, select-all and undo as key bindings. The
 * motion and edit helpers build commands that map each selection range through a function and
 * dispatch one transaction. History is a state field holding whole past states. Undo and redo diff
 * the current doc against a stored state and dispatch one change tagged with undoEffect, so the
 * field moves states between its two stacks instead of recording a new edit.
 */
package com.fensaro.kodemirror.commands

import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.EditorSession
import com.fensaro.kodemirror.view.KeyBinding

/**
 * Each head goes to to(state, head), clamped to the doc; with extend the anchor stays, otherwise
 * the range collapses onto the new head.
 */
private fun move(extend: Boolean, to: (EditorState, Int) -> Int): (EditorSession) -> Boolean = { s ->
    val sel = s.state.selection
    s.dispatch(TransactionSpec(selection = EditorSelection(sel.ranges.map {
        val head = to(s.state, it.head.value).coerceIn(0, s.state.doc.text.length)
        SelectionRange(if (extend) it.anchor else head, head)
    }, sel.mainIndex)))
    true
}

/**
 * The shifted variant extends the selection.
 */
private fun keys(key: String, to: (EditorState, Int) -> Int) = KeyBinding(key, move(false, to), move(true, to))

/**
 * Keeps the head's column offset, cut to the target line's end, and goes to the doc start or end
 * past the first or last line. E.g. column 8 moving onto a 5-char line lands at that line's end.
 */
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
    // A non-empty range is deleted whole; an empty one deletes from the cursor to cursor plus by,
    // clamped, and min and max order the ends for either sign.
    if (r.from < r.to) ChangeSpec(r.from, r.to) else ChangeSpec(minOf(p, r.from), maxOf(p, r.from))
}

private val undoEffect = StateEffectType<Boolean>()

/** States to go back to: [done] by undo, [undone] by redo, the latest last. */
private class History(val done: List<EditorState>, val undone: List<EditorState>)

/**
 * Undo (true) pops done and pushes the start state onto undone, and redo (false) does the reverse.
 * Any other doc change pushes onto done and clears undone.
 */
private val historyField = StateField.define(
    StateFieldSpec({ History(emptyList(), emptyList()) }) { h: History, tr ->
        when (tr.effect(undoEffect)) {
            true -> History(h.done.dropLast(1), h.undone + tr.startState)
            false -> History(h.done + tr.startState, h.undone.dropLast(1))
            null -> if (tr.docChanged) History(h.done + tr.startState, emptyList()) else h
        }
    }
)

fun history(): Extension = historyField

private fun undo(undo: Boolean): (EditorSession) -> Boolean = { s ->
    val h = s.state.field(historyField, false)
    val to = (if (undo) h?.done else h?.undone)?.lastOrNull()
    if (to != null) {
        val now = s.state.doc.text
        val old = to.doc.text
        // Only the differing middle is replaced. E.g. now "abcXd" and old "abcd" give start 3 and
        // end 1, so 3..4 is replaced with "".
        val start = now.commonPrefixWith(old).length
        // The suffix is taken after dropping the prefix, so prefix and suffix never overlap.
        val end = now.drop(start).commonSuffixWith(old.drop(start)).length
        val change = ChangeSpec(start, now.length - end, old.substring(start, old.length - end))
        // Restores the stored state's selection along with its text.
        s.dispatch(TransactionSpec(listOf(change), to.selection, listOf(undoEffect.of(undo))))
    }
    to != null
}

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
