/*
 * Draws a two-row find-and-replace panel for an editor session, using local Compose state for the
 * two text fields and three toggles, all seeded from the session's current search query. Each edit
 * or toggle flips its own local value and then dispatches a complete SearchQuery built from all
 * five values as a setSearchQuery effect. Buttons and the Enter and Escape keys call the search
 * commands with only the session, never with the local text. When the panel first enters
 * composition, the search field takes focus once.
 */
package com.fensaro.kodemirror.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fensaro.kodemirror.state.TransactionSpec
import com.fensaro.kodemirror.view.EditorSession
import com.fensaro.kodemirror.view.LocalContentTextStyle
import com.fensaro.kodemirror.view.LocalEditorTheme

/**
 * The default Compose search panel UI.
 */
@Composable
fun SearchPanel(view: EditorSession, modifier: Modifier = Modifier) {
    val theme = LocalEditorTheme.current
    val contentStyle = LocalContentTextStyle.current
    // Panel text is 80% of the editor content font size, so 15sp content text gives 12sp labels
    // and inputs.
    val panelTextStyle = contentStyle.copy(
        color = theme.foreground,
        fontSize = (contentStyle.fontSize.value * 0.8).sp
    )
    val inputShape = RoundedCornerShape(4.dp)
    val buttonShape = RoundedCornerShape(4.dp)
    // Shared base for the text buttons; each button chains clickable and then padding after it, so
    // the background and border wrap the padded label.
    val buttonMod =
        Modifier.background(theme.buttonBackground, buttonShape)
            .border(1.dp, theme.buttonBorderColor, buttonShape)

    // Each remember has no keys, so these values are read from the state only once; a query
    // changed elsewhere while the panel stays composed does not refresh the fields.
    val currentQuery = view.state.searchQuery
    val searchText = remember { mutableStateOf(currentQuery.search) }
    val replaceText = remember { mutableStateOf(currentQuery.replace) }
    val caseSensitive = remember { mutableStateOf(currentQuery.caseSensitive) }
    val useRegexp = remember { mutableStateOf(currentQuery.regexp) }
    val wholeWord = remember { mutableStateOf(currentQuery.wholeWord) }
    val focusRequester = remember { FocusRequester() }

    // Builds the query from all five local values rather than just the one that changed, so every
    // dispatch carries a complete query; callers must write their local value first so it is
    // included.
    fun updateQuery() {
        view.dispatch(
            TransactionSpec(
                effects = listOf(
                    setSearchQuery.of(
                        SearchQuery(
                            search = searchText.value,
                            caseSensitive = caseSensitive.value,
                            regexp = useRegexp.value,
                            replace = replaceText.value,
                            wholeWord = wholeWord.value
                        )
                    )
                )
            )
        )
    }

    Column(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.Escape -> {
                        // Returning true consumes Escape so no child also reacts to it.
                        closeSearchPanel(view)
                        true
                    }
                    Key.Enter -> {
                        // Shift+Enter steps backward through matches and a plain Enter steps
                        // forward.
                        if (event.isShiftPressed) findPrevious(view) else findNext(view)
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Search row
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Only the search field carries the focus requester, so it is the field focused when
            // the panel opens.
            BasicTextField(
                value = searchText.value,
                onValueChange = {
                    searchText.value = it
                    updateQuery()
                },
                modifier = Modifier.width(200.dp).focusRequester(focusRequester)
                    .background(theme.inputBackground, inputShape)
                    .border(1.dp, theme.inputBorderColor, inputShape),
                textStyle = panelTextStyle,
                singleLine = true,
                cursorBrush = SolidColor(theme.cursor),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The placeholder and the inner field share the same TopStart box, so the
                        // hint sits under the caret while the field is empty and vanishes once a
                        // character is typed.
                        if (searchText.value.isEmpty()) {
                            BasicText(
                                view.phrase("Find"),
                                style = panelTextStyle.copy(
                                    color = theme.foreground.copy(alpha = 0.5f)
                                )
                            )
                        }
                        innerTextField()
                    }
                }
            )

            // These buttons pass only the session, so they act on whatever query was last
            // dispatched, which is kept current by updateQuery on every keystroke.
            BasicText(
                "next",
                modifier = buttonMod.clickable {
                    findNext(view)
                }.padding(horizontal = 8.dp, vertical = 3.dp),
                style = panelTextStyle
            )
            BasicText(
                "previous",
                modifier = buttonMod.clickable {
                    findPrevious(view)
                }.padding(horizontal = 8.dp, vertical = 3.dp),
                style = panelTextStyle
            )
            BasicText(
                "all",
                modifier = buttonMod.clickable {
                    selectMatches(view)
                }.padding(horizontal = 8.dp, vertical = 3.dp),
                style = panelTextStyle
            )

            // Toggle checkboxes
            PanelCheckbox(caseSensitive.value, "match case", panelTextStyle) {
                // Flip first, then dispatch, so the query sent already holds the new toggle value.
                caseSensitive.value = !caseSensitive.value
                updateQuery()
            }
            PanelCheckbox(useRegexp.value, "regexp", panelTextStyle) {
                useRegexp.value = !useRegexp.value
                updateQuery()
            }
            PanelCheckbox(wholeWord.value, "by word", panelTextStyle) {
                wholeWord.value = !wholeWord.value
                updateQuery()
            }

            // The weighted spacer takes the leftover row width and pushes the close button to the
            // far end.
            Spacer(modifier = Modifier.weight(1f))

            // Close button
            val closeStyle = panelTextStyle.copy(
                fontSize = contentStyle.fontSize.value.sp
            )
            // Here clickable comes before background, border and padding, so the whole padded,
            // bordered area responds to a tap.
            BasicText(
                "\u00D7",
                modifier = Modifier
                    .clickable {
                        closeSearchPanel(view)
                    }
                    .background(theme.buttonBackground, buttonShape)
                    .border(1.dp, theme.buttonBorderColor, buttonShape)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                style = closeStyle
            )
        }

        // Replace row
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Same layout as the search field but without a focus requester; its edits go through
            // the same full-query dispatch.
            BasicTextField(
                value = replaceText.value,
                onValueChange = {
                    replaceText.value = it
                    updateQuery()
                },
                modifier = Modifier.width(200.dp)
                    .background(theme.inputBackground, inputShape)
                    .border(1.dp, theme.inputBorderColor, inputShape),
                textStyle = panelTextStyle,
                singleLine = true,
                cursorBrush = SolidColor(theme.cursor),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        if (replaceText.value.isEmpty()) {
                            BasicText(
                                view.phrase("Replace"),
                                style = panelTextStyle.copy(
                                    color = theme.foreground.copy(alpha = 0.5f)
                                )
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // Replacement uses the replace text already dispatched into the query, not a value
            // passed here.
            BasicText(
                "replace",
                modifier = buttonMod.clickable {
                    replaceNext(view)
                }.padding(horizontal = 8.dp, vertical = 3.dp),
                style = panelTextStyle
            )
            BasicText(
                "replace all",
                modifier = buttonMod.clickable {
                    replaceAll(view)
                }.padding(horizontal = 8.dp, vertical = 3.dp),
                style = panelTextStyle
            )
        }

        // The Unit key makes this run once when the panel enters composition and not on
        // recomposition, so typing or toggling never pulls focus back to the search field.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
}

/**
 * A stateless toggle: the caller owns the checked value and flips it in onToggle, and the whole
 * row, box and label together, is one click target.
 */
@Composable
private fun PanelCheckbox(
    checked: Boolean,
    label: String,
    textStyle: TextStyle,
    onToggle: () -> Unit
) {
    val theme = LocalEditorTheme.current
    val checkboxShape = RoundedCornerShape(3.dp)
    Row(
        modifier = Modifier.clickable(onClick = onToggle)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Checkbox box
        Box(
            modifier = Modifier.size(14.dp)
                .border(1.dp, theme.buttonBorderColor, checkboxShape)
                .then(
                    if (checked) {
                        Modifier.background(
                            theme.cursor.copy(alpha = 0.7f),
                            checkboxShape
                        )
                    } else {
                        Modifier.background(theme.inputBackground, checkboxShape)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check mark appears only when checked; its fixed 10sp size with 11sp line height
            // keeps it inside the 14dp box whatever the panel font size.
            if (checked) {
                BasicText(
                    "\u2713",
                    style = textStyle.copy(
                        color = theme.foreground,
                        fontSize = 10.sp,
                        lineHeight = 11.sp
                    )
                )
            }
        }
        // A small gap separates the box from its label inside the clickable row.
        Spacer(modifier = Modifier.width(3.dp))
        BasicText(label, style = textStyle)
    }
}
