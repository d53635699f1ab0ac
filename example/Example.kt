import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.singleWindowApplication
import com.fensaro.kodemirror.basicsetup.basicSetup
import com.fensaro.kodemirror.language.*
import com.fensaro.kodemirror.lint.*
import com.fensaro.kodemirror.state.*
import com.fensaro.kodemirror.view.EditorSession
import com.fensaro.kodemirror.view.EditorView

/** A tiny language for the example. */
val toy = Language(
    "toy",
    listOf(
        Regex("\\b(fun|val|if|else|return)\\b") to Tag.KEYWORD,
        Regex("\\b\\d+\\b") to Tag.NUMBER,
        Regex("\"[^\"\\n]*\"") to Tag.STRING,
        Regex("//.*") to Tag.COMMENT
    )
)

fun main() {
    val doc = "// a toy program\nfun count(limit) {\n    val total = 0\n    if (limit > 10) {\n        return \"big\"\n    }\n    return total\n}\n"
    val session = EditorSession(EditorState.create(doc, extensionListOf(basicSetup, language.of(toy), lintGutter())))
    session.dispatch(
        TransactionSpec(
            effects = listOf(
                setDiagnosticsEffect.of(
                    listOf(
                        Diagnostic(30, 35, Severity.WARNING, "unused value"),
                        Diagnostic(100, 105, Severity.ERROR, "missing type")
                    )
                )
            )
        )
    )
    singleWindowApplication(title = "kodemirror") { EditorView(session, Modifier.fillMaxSize()) }
}
