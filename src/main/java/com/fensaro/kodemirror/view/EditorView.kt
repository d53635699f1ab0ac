/*
 * Renders an editor session in Compose and turns keys, pointer input and drops into transactions.
 * EditorSession keeps the current state in Compose state, so each dispatch replaces it and
 * recomposes the view. The view reads its configuration through facets: keymaps and input handlers
 * for keys, decorations for spans, folded ranges for hidden lines, tooltips, gutters and panels,
 * plus plain Extension flags for optional behaviour. Each shown line is its own text layout behind
 * a gutter, and layouts and coordinates are kept per line number so pointer positions map back to
 * doc offsets.
 */
package com.fensaro.kodemirror.view

import androidx.compose.foundation.*
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.*
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.input.key.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Popup
import com.fensaro.kodemirror.state.*
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DropTargetDragEvent

/**
 * Monospace by default.
 */
val LocalContentTextStyle = staticCompositionLocalOf { TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp) }

/** An editor's state, observed by Compose; [dispatch] moves it on. */
class EditorSession(state: EditorState) {
    var state by mutableStateOf(state)
        private set

    /** Counts updates that a gutter's markerChanged was true for. */
    var markerVersion by mutableStateOf(0)
        private set

    /**
     * One transaction per dispatch; the state is replaced before the gutters are asked, so
     * markerChanged sees the same update the view will draw.
     */
    fun dispatch(spec: TransactionSpec) {
        val update = ViewUpdate(listOf(state.update(spec)))
        state = update.transactions[0].state
        // A gutter without markerChanged counts as unchanged.
        if (state.facet(gutters).any { it.markerChanged?.invoke(update) == true }) markerVersion++
    }

    /**
     * Returns its input unchanged.
     */
    fun phrase(phrase: String) = phrase
    /**
     * Shared by the view's text column and closeSearchPanel.
     */
    val focus = FocusRequester()
}

class ViewUpdate(val transactions: List<Transaction>)

/** A key such as "Mod-Shift-z" and its commands, which return false where they do not apply. */
class KeyBinding(val key: String, val run: (EditorSession) -> Boolean, val shift: ((EditorSession) -> Boolean)? = null)

private val keymaps = Facet.define<List<KeyBinding>>()

/** Runs [bindings] on key presses; a binding listed later is tried first. */
fun keymapOf(bindings: List<KeyBinding>): Extension = keymaps.of(bindings)

/**
 * Each source returns spans in doc offsets; the view clips them to each line.
 */
val decorations = Facet.define<(EditorState, EditorTheme) -> List<AnnotatedString.Range<SpanStyle>>>()

/** Handlers of typed text, the last listed first; true when handled. */
val inputHandlers = Facet.define<(EditorSession, String) -> Boolean>()

/** Doc ranges hidden behind a placeholder at their start, a line's end. */
val foldedRanges = Facet.define<(EditorState) -> List<IntRange>>()

/**
 * Drawn below the text in config order.
 */
val panels = Facet.define<@Composable (EditorSession) -> Unit>()

class Tooltip(val pos: Int, val create: @Composable () -> Unit)

/** Tooltip sources, given the hovered position. */
val tooltips = Facet.define<(EditorSession, Int?) -> Tooltip?>()

/**
 * The source is called only while a position is hovered.
 */
fun hoverTooltip(source: (EditorSession, Int) -> Tooltip?) = tooltips.of { session, pos -> pos?.let { source(session, it) } }

// Flags that the editor looks up.
val drawSelection = Extension()
/**
 * Each flag is its own instance and has checks config by identity, so only these values count.
 */
val highlightActiveLine = Extension()
val highlightSpecialChars = Extension()
val tabRendering = Extension()
val rectangularSelection = Extension()
val crosshairCursor = Extension()
val dropCursor = Extension()

private fun EditorSession.onKey(e: KeyEvent): Boolean {
    // Named by VK_ constant, as AWT's key texts differ by locale.
    val vk = java.awt.event.KeyEvent::class.java.fields.firstOrNull { it.name.startsWith("VK_") && it.getInt(null) == e.key.nativeKeyCode }
    // Strips VK_ and underscores and maps the bracket names, so VK_PAGE_UP becomes PAGEUP and
    // VK_OPEN_BRACKET becomes [.
    val k = vk?.name.orEmpty().drop(3).replace("_", "").replace("OPENBRACKET", "[").replace("CLOSEBRACKET", "]")
    // Ctrl and Meta both count as Mod, and the parts always come in Mod, Alt, Shift order.
    val mods = (if (e.isCtrlPressed || e.isMetaPressed) "Mod-" else "") + if (e.isAltPressed) "Alt-" else ""
    val name = (mods + (if (e.isShiftPressed) "Shift-" else "") + k).lowercase()
    // Later keymaps and bindings are tried first, and the first command returning true stops the
    // search.
    if (state.facet(keymaps).flatten().asReversed().any { b ->
            val key = b.key.replace("Ctrl-", "Mod-").replace("Arrow", "").lowercase()
            // A binding also matches shift plus its key for its shift command; e.g. ArrowLeft with
            // Shift held gives name shift-left, which runs its extending command.
            key == name && b.run(this) || "shift-$key" == name && b.shift?.invoke(this) == true
        }) return true
    val c = e.utf16CodePoint.toChar()
    // Only printable chars without Mod or Alt go on to input; Shift is allowed.
    if (mods.isNotEmpty() || c.isISOControl() || !c.isDefined()) return false
    // Input handlers are tried last first; when none takes the char, it replaces every selection
    // range.
    if (!state.facet(inputHandlers).asReversed().any { it(this, "$c") }) {
        dispatch(TransactionSpec(state.selection.ranges.map { ChangeSpec(it.from, it.to, "$c") }))
    }
    return true
}

internal fun EditorState.rectangle(anchor: Int, head: Int): EditorSelection {
    val (a, h) = listOf(anchor, head).map { doc.lineAt(DocPos(it)) }
    val lines = listOf(a.number.value, h.number.value).sorted()
    return EditorSelection((lines[0]..lines[1]).map { n ->
        doc.line(LineNumber(n)).run { SelectionRange(minOf(from + anchor - a.from, to), minOf(from + head - h.from, to)) }
    })
}

/**
 * Layout and coordinates of one line, or of the whole text column.
 */
private class LineBox(var layout: TextLayoutResult? = null, var coords: LayoutCoordinates? = null)

/** The editor: the doc line by line, each behind its [GutterView]. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EditorView(session: EditorSession, modifier: Modifier = Modifier) {
    val theme = LocalEditorTheme.current
    val style = LocalContentTextStyle.current.copy(theme.foreground)
    val state = session.state
    val doc = state.doc
    val density = LocalDensity.current
    val focus = session.focus
    /**
     * Kept across recompositions and keyed by line number.
     */
    val boxes = remember { HashMap<Int, LineBox>() }
    val root = remember { LineBox() }
    /**
     * Updated by both key and pointer events; drives rectangle selection and the crosshair cursor.
     */
    var alt by remember { mutableStateOf(false) }
    var hover by remember { mutableStateOf<Int?>(null) }
    var drop by remember { mutableStateOf<Int?>(null) }
    /**
     * Takes the attached line box nearest to the point vertically, distance 0 when inside, and
     * adds the offset in its layout to that line's start; 0 when no line is laid out yet.
     */
    fun posAt(p: Offset): Int {
        val (n, b) = boxes.entries.filter { it.value.coords?.isAttached == true }.minByOrNull { (_, b) ->
            val y = b.coords!!.windowToLocal(p).y
            maxOf(-y, y - b.coords!!.size.height, 0f)
        } ?: return 0
        return session.state.doc.line(LineNumber(n)).from + b.layout!!.getOffsetForPosition(b.coords!!.windowToLocal(p))
    }
    val main = state.selection.main
    /**
     * Without drawSelection only the main range is shaded.
     */
    val ranges = if (state.has(drawSelection)) state.selection.ranges else listOf(main)
    /**
     * Selection shading is appended after all decorations.
     */
    val spans = state.facet(decorations).flatMap { it(state, theme) } +
        ranges.map { AnnotatedString.Range(SpanStyle(background = theme.selection), it.from, it.to) }
    val folds = state.facet(foldedRanges).flatMap { it(state) }
    val tips = state.facet(tooltips).mapNotNull { it(session, hover) }
    val configs = state.facet(gutters)
    /**
     * Width of the line count's digits, e.g. "120" for a 120-line doc.
     */
    val numbers = with(density) { rememberTextMeasurer().measure("${doc.lines}", style).size.width.toDp() }
    /**
     * One custom width per other gutter with line markers, plus the number width and paddings when
     * a LineNumbers gutter is configured.
     */
    val gutterWidth = theme.layout.customGutterWidth * configs.count { it.type != GutterType.LineNumbers && it.lineMarker != null } +
        if (configs.none { it.type == GutterType.LineNumbers }) 0.dp else numbers + theme.layout.gutterStartPadding + theme.layout.gutterEndPadding
    /**
     * Remembered per session, so the same target object survives recompositions.
     */
    val target = remember(session) {
        object : DragAndDropTarget {
            override fun onMoved(event: DragAndDropEvent) {
                // AWT's position is in unscaled window pixels.
                val p = (event.nativeEvent as DropTargetDragEvent).location
                drop = posAt(Offset(p.x.toFloat(), p.y.toFloat()) * density.density)
            }
            override fun onExited(event: DragAndDropEvent) { drop = null }
            override fun onDrop(event: DragAndDropEvent): Boolean {
                val text = event.awtTransferable.getTransferData(DataFlavor.stringFlavor) as String
                // Inserts the dropped string at the last position seen while dragging.
                session.dispatch(TransactionSpec(listOf(ChangeSpec(drop!!, drop!!, text))))
                drop = null
                return true
            }
        }
    }
    val pointer = Modifier.pointerInput(session) {
        // Kept across events so a drag extends from the pressed position.
        var anchor = 0
        awaitPointerEventScope {
            while (true) {
                val e = awaitPointerEvent()
                // A press focuses the editor even when a child consumed it.
                if (e.type == PointerEventType.Press) focus.requestFocus()
                if (e.changes[0].isConsumed) continue
                // posAt works in window coordinates, so the pointer position is converted from the
                // text column's.
                val pos = posAt(root.coords!!.localToWindow(e.changes[0].position))
                alt = e.keyboardModifiers.isAltPressed
                if (e.type == PointerEventType.Press) anchor = pos
                // A press or a drag with the primary button sets the selection from the anchor;
                // with Alt held and rectangularSelection it becomes a rectangle.
                if (e.type == PointerEventType.Press || e.type == PointerEventType.Move && e.buttons.isPrimaryPressed) {
                    val s = session.state
                    val rect = alt && s.has(rectangularSelection)
                    session.dispatch(TransactionSpec(selection = if (rect) s.rectangle(anchor, pos) else EditorSelection.single(anchor, pos)))
                }
                // hover feeds the tooltip sources and is cleared when the pointer leaves.
                hover = if (e.type == PointerEventType.Exit) null else pos
            }
        }
    }
    Column(modifier.background(theme.background)) {
        // Without filling, the text column takes only the height it needs up to what is left and
        // scrolls beyond it, so the panels stay below it.
        Column(
            Modifier.weight(1f, false).verticalScroll(rememberScrollState()).focusRequester(focus).focusable()
                .onKeyEvent { alt = it.isAltPressed; it.type == KeyEventType.KeyDown && session.onKey(it) }
                .pointerHoverIcon(if (alt && state.has(crosshairCursor)) PointerIcon.Crosshair else PointerIcon.Text)
                .dragAndDropTarget({ session.state.has(dropCursor) }, target)
                .onGloballyPositioned { root.coords = it }.then(pointer)
        ) {
            for (line in (1..doc.lines).map { doc.line(LineNumber(it)) }) {
                // Hides lines that start after a fold's first offset up to its last; a fold starts
                // at a line's end, so its own line stays shown.
                if (folds.any { line.from > it.first && line.from <= it.last }) continue
                val box = boxes.getOrPut(line.number.value) { LineBox() }
                // Tinted when it holds the main head and highlightActiveLine is set.
                val tint = state.has(highlightActiveLine) && line.number == doc.lineAt(main.head).number
                Row(Modifier.fillMaxWidth().background(if (tint) theme.activeLineBackground else theme.background)) {
                    GutterView(session, line.number.value, Modifier.width(gutterWidth))
                    val text = buildAnnotatedString {
                        // Each char maps to one char: a tab becomes a widened space with
                        // tabRendering, control chars and the listed chars a marker with
                        // highlightSpecialChars, so offsets still match the doc.
                        line.text.forEachIndexed { i, c ->
                            val tab = c == '\t' && state.has(tabRendering)
                            val special = c != '\t' && (c.isISOControl() || c in "\u200B\u200C\u200D\uFEFF")
                            append(if (tab) ' ' else if (special && state.has(highlightSpecialChars)) '\u2022' else c)
                            if (tab) addStyle(SpanStyle(letterSpacing = 1.8.em), i, i + 1)
                        }
                        // Spans that overlap the line are clipped to it and shifted to line
                        // offsets; spans that only touch its edges are skipped.
                        for (s in spans) if (s.start < line.to && s.end > line.from) {
                            addStyle(s.item, maxOf(s.start, line.from) - line.from, minOf(s.end, line.to) - line.from)
                        }
                    }
                    Box {
                        BasicText(
                            text,
                            Modifier.onGloballyPositioned { box.coords = it }.drawBehind {
                                // No caret is drawn until the line has been laid out.
                                val l = box.layout ?: return@drawBehind
                                // Carets at every range head plus the drop position, 2 px wide and
                                // full line height; the line end counts as inside the line.
                                for (p in ranges.map { it.head.value } + listOfNotNull(drop)) if (p in line.from..line.to) {
                                    drawRect(theme.cursor, l.getCursorRect(p - line.from).topLeft, Size(2f, l.size.height.toFloat()))
                                }
                            },
                            style, softWrap = false, onTextLayout = { box.layout = it }
                        )
                        for (t in tips) if (t.pos in line.from..line.to) {
                            // Placed under the line at the tooltip's column, clamped to the text
                            // length; before layout it uses the zero offset.
                            val at = box.layout?.run { IntOffset(getCursorRect(minOf(t.pos - line.from, layoutInput.text.length)).left.toInt(), size.height) }
                            Popup(offset = at ?: IntOffset.Zero) {
                                Box(Modifier.background(theme.tooltipBackground).padding(4.dp)) { t.create() }
                            }
                        }
                    }
                    // A placeholder follows a line whose end starts a fold.
                    if (folds.any { it.first == line.to }) {
                        BasicText("\u2026", style = style.copy(theme.foldPlaceholderColor, background = theme.foldPlaceholderBackground))
                    }
                }
            }
        }
        // Panels render after the text column, in config order.
        for (panel in state.facet(panels)) panel(session)
    }
}
