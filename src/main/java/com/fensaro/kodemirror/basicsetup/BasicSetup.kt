/*
 * Builds two ready-made extension bundles for an editor state, a lean minimalSetup and a fuller
 * basicSetup, each led by the same validation state field. That field holds no useful value: its
 * create function only checks that the language facet is set, and its update function ignores
 * every transaction. The check therefore runs when the field's initial value is computed, not on
 * later edits. In basicSetup, all key bindings are merged into one list with the default keymap
 * entries first, then search, fold, completion, lint and close-bracket entries, and that list goes
 * to a single keymapOf call.
 */
package com.fensaro.kodemirror.basicsetup

import com.fensaro.kodemirror.autocomplete.autocompletion
import com.fensaro.kodemirror.autocomplete.closeBrackets
import com.fensaro.kodemirror.autocomplete.closeBracketsKeymap
import com.fensaro.kodemirror.autocomplete.completionKeymap
import com.fensaro.kodemirror.commands.defaultKeymap
import com.fensaro.kodemirror.commands.history
import com.fensaro.kodemirror.language.bracketMatching
import com.fensaro.kodemirror.language.defaultHighlightStyle
import com.fensaro.kodemirror.language.foldGutter
import com.fensaro.kodemirror.language.foldKeymap
import com.fensaro.kodemirror.language.indentOnInput
import com.fensaro.kodemirror.language.language
import com.fensaro.kodemirror.language.syntaxHighlighting
import com.fensaro.kodemirror.lint.lintKeymap
import com.fensaro.kodemirror.search.highlightSelectionMatches
import com.fensaro.kodemirror.search.searchKeymap
import com.fensaro.kodemirror.state.EditorState
import com.fensaro.kodemirror.state.Extension
import com.fensaro.kodemirror.state.StateField
import com.fensaro.kodemirror.state.StateFieldSpec
import com.fensaro.kodemirror.state.Transaction
import com.fensaro.kodemirror.state.allowMultipleSelections
import com.fensaro.kodemirror.state.extensionListOf
import com.fensaro.kodemirror.view.crosshairCursor
import com.fensaro.kodemirror.view.drawSelection
import com.fensaro.kodemirror.view.dropCursor
import com.fensaro.kodemirror.view.highlightActiveLine
import com.fensaro.kodemirror.view.highlightActiveLineGutter
import com.fensaro.kodemirror.view.highlightSpecialChars
import com.fensaro.kodemirror.view.keymapOf
import com.fensaro.kodemirror.view.lineNumbers
import com.fensaro.kodemirror.view.rectangularSelection
import com.fensaro.kodemirror.view.tabRendering

// Fails when the state is created without any language extension configured.
private val setupValidation = StateField.define(
    StateFieldSpec(
        { state: EditorState ->
            val configuredLanguage = state.facet(language)
            // Kotlin's check throws IllegalStateException with the message below when its
            // condition is false, so building a state fails outright instead of giving an editor
            // with no language. For example, a state configured with only basicSetup reads a null
            // language facet and throws here, while adding a language extension beside it makes
            // the facet non-null and lets creation go on.
            check(configuredLanguage != null) {
                "No language extension configured. Add a language (e.g., python(), javascript()) " +
                    "alongside basicSetup/minimalSetup."
            }
        },
        { _: Unit, _: Transaction -> }
    )
)

/**
 * Minimal editor setup: special characters, tab rendering, history, selection drawing,
 * syntax highlighting, default keymap.
 * Does NOT include: language support, autocompletion, bracket matching,
 * close brackets, search, lint, multiple selections.
 */
val minimalSetup: Extension = extensionListOf(
    setupValidation,
    highlightSpecialChars,
    tabRendering,
    history(),
    drawSelection,
    syntaxHighlighting(defaultHighlightStyle, fallback = true),
    keymapOf(defaultKeymap)
)

/**
 * Basic full-featured editor setup with line numbers, history, code folding,
 * find-and-replace, autocompletion, and bracket matching.
 */
val basicSetup: Extension = extensionListOf(
    setupValidation,
    lineNumbers,
    highlightActiveLineGutter,
    highlightSpecialChars,
    tabRendering,
    history(),
    foldGutter(),
    drawSelection,
    dropCursor,
    allowMultipleSelections.of(true),
    indentOnInput,
    syntaxHighlighting(defaultHighlightStyle, fallback = true),
    bracketMatching(),
    closeBrackets(),
    autocompletion(),
    rectangularSelection,
    crosshairCursor,
    highlightActiveLine,
    highlightSelectionMatches(),
    keymapOf(
        defaultKeymap +
            searchKeymap +
            foldKeymap +
            completionKeymap +
            lintKeymap +
            closeBracketsKeymap
    )
)
