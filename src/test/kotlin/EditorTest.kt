/*
 * Tests an editor built on Compose, both through the UI and against plain state objects. The UI
 * tests open an EditorSession inside the compose rule. They drive it with key presses, clicks and
 * mouse moves, then check the document text, the selection string, rendered span styles and
 * captured pixels. Other tests call state, search, bracket and lint functions directly, with no
 * UI.
 */
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.key.*
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.fensaro.kodemirror.basicsetup.*
import com.fensaro.kodemirror.language.*
import com.fensaro.kodemirror.lint.*
import com.fensaro.kodemirror.search.*
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test

/**
 * Language that tags each "fun" as KEYWORD; tests that install a setup also pass it, since a setup
 * without a language fails to create, as setupNeedsALanguage checks.
 */
private val lang = language.of(Language("t", listOf(Regex("fun") to Tag.KEYWORD)))

@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class EditorTest {
    @get:Rule
    val rule = createComposeRule()
    private val editor get() = rule.onNodeWithTag("e")

    // Provides the theme through LocalEditorTheme and tags the view "e" so the editor helper can
    // find it; the click comes before any key input, so later key events reach the focused view.
    private fun open(doc: String, vararg ext: Extension, theme: EditorTheme = EditorTheme()): EditorSession {
        val s = EditorSession(EditorState.create(doc, extensionListOf(*ext)))
        rule.setContent { CompositionLocalProvider(LocalEditorTheme provides theme) { EditorView(s, Modifier.testTag("e")) } }
        editor.performClick()
        return s
    }

    // Sends each character as a KeyDown carrying its character code with Key.Unknown, so text is
    // typed by character rather than by physical key.
    private fun type(text: String) = text.forEach { editor.performKeyPress(KeyEvent(Key.Unknown, KeyEventType.KeyDown, it.code)) }
    private fun press(key: Key, mod: Key? = null) = editor.performKeyInput { if (mod == null) pressKey(key) else withKeyDown(mod) { pressKey(key) } }
    private fun EditorSession.select(a: Int) = dispatch(TransactionSpec(selection = EditorSelection.single(a)))
    // Formats each range as "anchor-head", joined by ", ", for example "1-2, 5-6".
    private val EditorSession.sel get() = state.selection.ranges.joinToString { "${it.anchor}-${it.head.value}" }
    private val EditorSession.text get() = state.doc.text
    // Span styles of the first Text semantics entry of the node that exactly matches the given
    // text.
    private fun spans(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().config[Text][0].spanStyles
    // True only if some captured pixel equals the colour's ARGB value exactly.
    private fun shows(node: SemanticsNodeInteraction, c: Color) = c.toArgb() in node.captureToImage().toPixelMap().buffer
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun EditorSession.diagnose(vararg d: Diagnostic) = dispatch(TransactionSpec(effects = listOf(setDiagnosticsEffect.of(d.toList()))))

    @Test
    fun setupNeedsALanguage() {
        val e = assertThrows(IllegalStateException::class.java) { EditorState.create("", minimalSetup) }
        assertTrue(e.message!!.startsWith("No language extension configured."))
    }

    @Test
    fun gutters() {
        // Stays -1 unless the click handler runs.
        var clicked = -1
        val marker = object : GutterMarker() {
            @androidx.compose.runtime.Composable
            override fun Content(theme: EditorTheme) = BasicText("M")
        }
        // In "a\nb\nc" the line "b" starts at offset 2, so only that line gets the marker, and the
        // click handler receives 2.
        val custom = gutter(GutterConfig(GutterType.Custom("m"), { _, from -> if (from == 2) marker else null }, { _, from -> clicked = from }))
        val s = open("a\nb\nc", lineNumbers, highlightActiveLineGutter, custom, theme = EditorTheme(activeLineGutterBackground = Color.Red))
        s.select(0)
        assertTrue(shows(text("1"), Color.Red) && !shows(text("2"), Color.Red))
        text("M").performClick()
        assertEquals(2, clicked)
    }

    @Test
    fun editingWithMinimalSetup() {
        val s = open("", minimalSetup, lang)
        // Backspace drops "b" and Enter keeps the two-space indent, giving "  a\n  c"; one Ctrl+Z
        // removes only the typed "c".
        type("  ab")
        press(Key.Backspace)
        press(Key.Enter)
        type("c")
        assertEquals("  a\n  c", s.text)
        press(Key.Z, Key.CtrlLeft)
        assertEquals("  a\n  ", s.text)
        press(Key.Y, Key.CtrlLeft)
        assertEquals("  a\n  c", s.text)
    }

    @Test
    fun selectionRules() {
        val s = open("abc\ndef", basicSetup, lang)
        s.select(1)
        press(Key.DirectionDown, Key.ShiftLeft)
        assertEquals("1-5", s.sel)
        // A rectangle from 1 to 6 spans columns 1 to 2 on both lines, giving 1-2 and 5-6.
        s.dispatch(TransactionSpec(selection = s.state.rectangle(1, 6)))
        assertEquals("1-2, 5-6", s.sel)
        // A state created with no extensions keeps only one of the two ranges.
        assertEquals(1, EditorState.create().update(TransactionSpec(selection = s.state.selection)).state.selection.ranges.size)
    }

    @Test
    fun languageHighlightsFoldsMatchesAndIndents() {
        val s = open("fun a {\n  b\n}", basicSetup, lang)
        assertTrue(spans("fun a {").any { it.item.color == defaultHighlightStyle.colors[Tag.KEYWORD] && it.end == 3 })
        // Clicking the open fold marker hides the body line; the closed marker brings it back.
        text("\u25BE").performClick()
        text("  b").assertDoesNotExist()
        text("\u25B8").performClick()
        text("  b").assertExists()
        // Offset 7 is just after "{", so its partner on the last line gets the matching-bracket
        // background.
        s.select(7)
        assertEquals(EditorTheme().matchingBracketBackground, spans("}").single().item.background)
        // Offset 11 is the end of "  b"; after Enter and a typed "}", the new line holds the brace
        // unindented.
        s.select(11)
        press(Key.Enter)
        type("}")
        assertEquals("fun a {\n  b\n}\n}", s.text)
    }

    @Test
    fun languageRules() {
        // "(" at 0 matches ")" at 6, "[" at 2 matches "]" at 4; the unclosed "(" at 7 and the
        // letter at 8 give null.
        assertEquals(listOf(6, 4, null, null), listOf(0, 2, 7, 8).map { matchBracket("(a[b]c)(x", it) })
        val own = syntaxHighlighting(HighlightStyle(mapOf(Tag.KEYWORD to Color.Red)))
        val state = EditorState.create("fun", extensionListOf(minimalSetup, lang, own))
        assertEquals(listOf(Color.Red), state.facet(decorations).flatMap { it(state, EditorTheme()) }.map { it.item.color })
    }

    @Test
    fun completionAndCloseBrackets() {
        // Offset 14 starts the empty second line; Down moves to the second option, "apricot", and
        // Enter accepts it.
        val s = open("apple apricot\n", basicSetup, lang)
        s.select(14)
        type("ap")
        press(Key.DirectionDown)
        press(Key.Enter)
        // "(" also inserts ")"; Backspace removes the pair, and the typed "]" lands on the
        // auto-inserted one rather than doubling it.
        type("(")
        assertEquals("apple apricot\napricot()", s.text)
        press(Key.Backspace)
        type("[]")
        assertEquals("apple apricot\napricot[]", s.text)
        // The option "apple" exists only while the completion list is open; Ctrl+Space opens it
        // and Escape closes it.
        text("apple").assertDoesNotExist()
        press(Key.Spacebar, Key.CtrlLeft)
        text("apple").assertExists()
        press(Key.Escape)
        text("apple").assertDoesNotExist()
        press(Key.DirectionUp)
        assertEquals("9-9", s.sel)
    }

    @Test
    fun searchPanel() {
        val s = open("foo bar Foo", basicSetup, lang)
        s.select(0)
        press(Key.F, Key.CtrlLeft)
        // The first text field takes the query, the second the replacement.
        rule.onAllNodes(hasSetTextAction()).run { get(0).performTextInput("foo"); get(1).performTextInput("x") }
        text("next").performClick()
        assertTrue(spans("foo bar Foo").any { it.item.background == EditorTheme().searchMatchBackground && it.start == 8 })
        text("previous").performClick()
        assertEquals("8-11", s.sel)
        text("all").performClick()
        assertEquals("0-3, 8-11", s.sel)
        // Replacing the match at 0 gives "x bar Foo", and the next match "Foo" is selected at 6-9.
        text("replace").performClick()
        assertEquals("6-9", s.sel)
        text("replace all").performClick()
        assertEquals("x bar x", s.text)
        text("\u00D7").performClick()
        text("next").assertDoesNotExist()
    }

    @Test
    fun searchRules() {
        // Each query excludes one of the two candidates: case-sensitive skips "Foo", whole-word
        // skips "food"; the invalid pattern "(" yields no matches instead of throwing.
        assertEquals(1, SearchQuery("foo", caseSensitive = true).matches("foo Foo").size)
        assertEquals(1, SearchQuery("foo", wholeWord = true).matches("foo food").size)
        assertTrue(SearchQuery("(", regexp = true).matches("(").isEmpty())
        // Group 1 of "fo" is "f", so "$1$1" expands to "ff".
        val q = SearchQuery("(\\w)o", regexp = true, replace = "$1$1")
        assertEquals("ff", q.replacement(q.matches("fo").single()))
    }

    @Test
    fun lintGutterMarksHoversAndJumps() {
        val theme = EditorTheme(extras = mapOf(lintErrorColor to Color.Magenta, lintWarningColor to Color.Cyan))
        val s = open("one\ntwo", lintGutter(), keymapOf(lintKeymap), theme = theme)
        s.diagnose(Diagnostic(0, 1, Severity.WARNING, "meh"), Diagnostic(3, 3, Severity.ERROR, "bad"))
        assertTrue(shows(editor, Color.Magenta) && !shows(editor, Color.Cyan))
        editor.performMouseInput { moveTo(topCenter) }
        text("[warning] meh\n[error] bad").assertExists()
        s.select(1)
        // F8 moves to the next diagnostic start, 3, then wraps back to 0.
        press(Key.F8)
        assertEquals("3-3", s.sel)
        press(Key.F8)
        assertEquals("0-0", s.sel)
    }

    @Test
    fun lintFiltersAndThemeKeys() {
        // The first function drops errors from the gutter markers; the second returns no
        // diagnostics for the tooltip.
        val config = LintGutterConfig({ d -> d.filter { it.severity != Severity.ERROR } }, { listOf() })
        val s = EditorSession(EditorState.create("one", lintGutter(config)))
        s.diagnose(Diagnostic(0, 1, Severity.WARNING, "w"), Diagnostic(1, 2, Severity.ERROR, "e"))
        // With the error filtered out, the marker for the line at 0 is a warning.
        assertEquals(LintGutterMarker(Severity.WARNING), s.state.facet(gutters).single().lineMarker!!(s, 0))
        assertNull(s.state.facet(tooltips).single()(s, 0))
        // A theme without extras falls back to the key's default colour.
        val key = ThemeKey(Color.Red)
        assertEquals(Color.Red, EditorTheme()[key])
    }
}
