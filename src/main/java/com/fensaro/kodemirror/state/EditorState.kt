/*
 * Defines an immutable editor state built from a flattened, de-duplicated extension list. Facets
 * gather their configured values and combine them lazily on first lookup, once per state. State
 * fields are created once and then updated by each transaction from the previous state's values. A
 * Transaction applies its changes to the text, maps or replaces the selection, appends extensions
 * from appendConfig effects and builds the next state while it is constructed. Positions are plain
 * char offsets into one string.
 */
package com.fensaro.kodemirror.state

/** Configures a state; a plain instance is a flag for [EditorState.has]. */
open class Extension

private class ExtensionList(val items: List<Extension>) : Extension()

private class FacetValue(val facet: Facet<*, *>, val value: Any?) : Extension()

fun extensionListOf(vararg extensions: Extension): Extension = ExtensionList(extensions.toList())

/**
 * Nested lists are flattened recursively, keeping their order.
 */
private fun flatten(e: Extension): List<Extension> = if (e is ExtensionList) e.items.flatMap(::flatten) else listOf(e)

/**
 * combine receives the facet's values in config order.
 */
class Facet<I, O>(val combine: (List<I>) -> O) {
    fun of(value: I): Extension = FacetValue(this, value)

    companion object {
        // A facet whose result is the list of all its values.
        fun <T> define() = Facet<T, List<T>> { it }
    }
}

/** With true, a state keeps several selection ranges; else only the main one. */
val allowMultipleSelections = Facet<Boolean, Boolean> { true in it }

class StateFieldSpec<V>(val create: (EditorState) -> V, val update: (V, Transaction) -> V)

/**
 * Extension does not override equality, so each field instance is its own key in the state's
 * values.
 */
class StateField<V>(val spec: StateFieldSpec<V>) : Extension() {
    companion object {
        fun <V> define(spec: StateFieldSpec<V>) = StateField(spec)
    }
}

class StateEffectType<T> {
    fun of(value: T) = StateEffect(this, value)
}

class StateEffect<T>(val type: StateEffectType<T>, val value: T) {
    @Suppress("UNCHECKED_CAST")
    fun <U> asType(type: StateEffectType<U>): StateEffect<U>? = if (this.type == type) this as StateEffect<U> else null
}

val appendConfig = StateEffectType<Extension>()

@JvmInline
value class DocPos(val value: Int)

@JvmInline
value class LineNumber(val value: Int)

class Line(val from: Int, val to: Int, val number: LineNumber, val text: String)

class Text(val text: String) {
    // Start offset of each line: 0 plus one past each newline; "a\nb" gives [0, 2], and a doc
    // ending in a newline has an empty last line.
    private val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    val lines get() = starts.size

    fun line(n: LineNumber): Line {
        val from = starts[n.value - 1]
        // The end excludes the line's newline.
        val to = if (n.value < lines) starts[n.value] - 1 else text.length
        return Line(from, to, n, text.substring(from, to))
    }

    fun lineAt(pos: DocPos) = line(LineNumber(starts.binarySearch(pos.value).let { if (it >= 0) it + 1 else -it - 1 }))
}

class SelectionRange(val anchor: Int, head: Int) {
    val head = DocPos(head)
    /**
     * from and to order anchor and head, whichever comes first.
     */
    val from get() = minOf(anchor, head.value)
    val to get() = maxOf(anchor, head.value)
}

class EditorSelection(val ranges: List<SelectionRange>, val mainIndex: Int = 0) {
    val main get() = ranges[mainIndex]

    companion object {
        fun single(anchor: Int, head: Int = anchor) = EditorSelection(listOf(SelectionRange(anchor, head)))
    }
}

class ChangeSpec(val from: Int, val to: Int = from, val insert: String = "")

/** [changes] are in the start doc's offsets; without a [selection] the old one is mapped. */
class TransactionSpec(
    val changes: List<ChangeSpec> = emptyList(),
    val selection: EditorSelection? = null,
    val effects: List<StateEffect<*>> = emptyList()
)

class Transaction internal constructor(val startState: EditorState, spec: TransactionSpec) {
    val changes = spec.changes.sortedBy { it.from }
    val effects = spec.effects
    val docChanged get() = changes.isNotEmpty()
    /**
     * Applied from the last change back, so earlier offsets are still valid when each replacement
     * runs.
     */
    val doc = if (docChanged) Text(changes.asReversed().fold(startState.doc.text) { s, c -> s.replaceRange(c.from, c.to, c.insert) }) else startState.doc
    /**
     * Without a spec selection, every anchor and head is mapped through the changes.
     */
    val selection = spec.selection ?: startState.selection.run {
        EditorSelection(ranges.map { SelectionRange(mapPos(it.anchor), mapPos(it.head.value)) }, mainIndex)
    }
    private val added = effects.mapNotNull { it.asType(appendConfig)?.value }.flatMap(::flatten)
    /**
     * The next state is built here, so a Transaction already holds its result; it keeps the old
     * field values for updating.
     */
    val state = EditorState(doc, selection, (startState.config + added).distinct(), startState.values, this)

    /** Where [pos] lies after the changes; inside a change, after its insert. */
    fun mapPos(pos: Int): Int {
        // Positions before a change keep the delta of the earlier ones, and positions inside a
        // change or at its ends go to after its insert. E.g. change 2..4 inserting "xyz": 1 maps
        // to 1, 3 to 5 and 6 to 7.
        var delta = 0
        for (c in changes) {
            if (pos < c.from) break
            if (pos <= c.to) return c.from + delta + c.insert.length
            delta += c.insert.length - c.to + c.from
        }
        return pos + delta
    }

    /**
     * Value of the first effect of this type, or null.
     */
    fun <T> effect(type: StateEffectType<T>): T? = effects.firstNotNullOfOrNull { it.asType(type) }?.value
}

@Suppress("UNCHECKED_CAST")
class EditorState internal constructor(
    val doc: Text,
    selection: EditorSelection,
    internal val config: List<Extension>,
    old: Map<StateField<*>, Any?>,
    tr: Transaction?
) {
    /**
     * Cache of combined facet values, filled on first lookup.
     */
    private val facets = HashMap<Facet<*, *>, Any?>()
    internal val values = HashMap<StateField<*>, Any?>()
    /**
     * Declared after facets, so the cache exists when facet runs here; without the flag only the
     * main range is kept.
     */
    val selection = if (facet(allowMultipleSelections)) selection else EditorSelection(listOf(selection.main))

    init {
        for (f in config.filterIsInstance<StateField<Any?>>()) {
            // Fields run in config order: a field already in the old state is updated with the
            // transaction, a new one is created with this half-built state.
            values[f] = if (f in old) f.spec.update(old[f], tr!!) else f.spec.create(this)
        }
    }

    fun <O> facet(facet: Facet<*, O>): O = facets.getOrPut(facet) {
        (facet as Facet<Any?, O>).combine(config.filterIsInstance<FacetValue>().filter { it.facet == facet }.map { it.value })
    } as O

    /**
     * A missing field throws unless require is false, which gives null.
     */
    fun <V> field(field: StateField<V>, require: Boolean = true): V? =
        if (field in values) values[field] as V else if (require) error("Field is not present") else null

    /**
     * Matches by equality, which for plain Extension flags is identity.
     */
    fun has(extension: Extension) = extension in config

    fun update(spec: TransactionSpec) = Transaction(this, spec)

    companion object {
        fun create(doc: String = "", extensions: Extension = extensionListOf()) =
            EditorState(Text(doc), EditorSelection.single(0), flatten(extensions).distinct(), emptyMap(), null)
    }
}
