/*
 * Builds a toy regex language, opens a state over a sample doc with the basic setup, that language
 * and a lint gutter, sets diagnostics by an effect and shows the session in a window.
 */
import androidx.compose.ui.window.singleWindowApplication
import com.fensaro.kodemirror.basicsetup.basicSetup
import com.fensaro.kodemirror.language.*
import com.fensaro.kodemirror.lint.*
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.*

fun main() {
    val toy = Language("toy", listOf(Regex("\\b(fun|if|return)\\b") to Tag.KEYWORD, Regex("//.*") to Tag.COMMENT))
    val doc = "// toy\nfun f(x) {\n    if (x > 10) {\n        return 1\n    }\n}\n"
    val session = EditorSession(EditorState.create(doc, extensionListOf(basicSetup, language.of(toy), lintGutter())))
    // Offsets 13 to 14 cover the x in f(x); 44 to 50 cover return.
    val diagnostics = listOf(Diagnostic(13, 14, Severity.WARNING, "unused x"), Diagnostic(44, 50, Severity.ERROR, "no type"))
    session.dispatch(TransactionSpec(effects = listOf(setDiagnosticsEffect.of(diagnostics))))
    singleWindowApplication { EditorView(session) }
}
