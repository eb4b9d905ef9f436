/*
 * Finds a book by keyword or ISBN and adds it to the shelf, or records one by hand with an optional
 * cover. The mode tabs switch between the search box with its result list and the manual form. A
 * saved manual book, or a tapped result, opens the book through onOpenBook.
 */
package com.fenroza.feature.search

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil3.compose.AsyncImage
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoSpace
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SelectPill
import com.fenroza.core.designsystem.ToastOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 找书 / 添加书籍页。 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenBook: (Long) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SearchViewModel = hiltViewModel(),
) {
    // Kept as a State (not delegated): SearchResultItem reads it per row.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // Reading uiState.value here makes the whole screen recompose on each new state; state is this
    // composition's snapshot of it.
    val state = uiState.value
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Message handed to ToastOverlay; it is passed to effect collection and cover handling, and
    // reset to null two seconds after it is set.
    val toast = remember { mutableStateOf<String?>(null) }
    // True from the moment the pick button is tapped until the picker returns; while true a
    // spinner replaces that button, so the picker cannot be launched twice.
    val isPickingCover = remember { mutableStateOf(false) }
    val colors = MoTheme.colors

    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) {
            // On cancel the flag is reset here; for a picked image it is passed to
            // handleCoverPicked together with the view model and toast.
            isPickingCover.value = false
        } else {
            // The coroutine belongs to rememberCoroutineScope, so leaving the composition cancels
            // the cover work.
            scope.launch { handleCoverPicked(context, uri, viewModel, isPickingCover, toast) }
        }
    }

    // Keyed on viewModel, so the collector starts once per view model; repeatOnLifecycle collects
    // only while the screen is at least STARTED, cancelling on stop and starting again on the next
    // start.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectSearchEffects(viewModel, onOpenBook, toast) }
    }
    // Keyed on the message itself: "A" set at 0 ms clears at 2000 ms; if "B" arrives at 1500 ms
    // the old wait is cancelled and "B" clears at 3500 ms. Setting the same text again does not
    // restart the timer, since the key has not changed.
    LaunchedEffect(toast.value) {
        if (!toast.value.isNullOrBlank()) { delay(2000); toast.value = null }
    }

    // The outer Box stacks its children; ToastOverlay comes last, so it draws above the column.
    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 40dp tap area around the 20dp back icon.
                Box(modifier = Modifier.size(40.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", modifier = Modifier.size(20.dp), tint = colors.textMain)
                }
                Text("添加书籍", color = colors.textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(MoSpace.sm),
            ) {
                // One pill per SearchMode entry in declaration order; the one equal to state.mode
                // is shown as selected, and a tap goes to onModeChange.
                SearchMode.entries.forEach { m ->
                    SelectPill(m.label, state.mode == m) { viewModel.onModeChange(m) }
                }
            }

            // MANUAL shows the entry form; every other mode shares the search box and result list
            // below.
            if (state.mode == SearchMode.MANUAL) {
                // The form scrolls because six fields, the multi-line description and the cover
                // row can be taller than the screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each field sends a fixed key string with the new text to
                    // onManualFieldChange, which is how one handler tells the six fields apart.
                    FormField("书名（必填）", state.manualName) { viewModel.onManualFieldChange("name", it) }
                    FormField("作者", state.manualAuthor) { viewModel.onManualFieldChange("author", it) }
                    FormField("出版社", state.manualPublisher) { viewModel.onManualFieldChange("publisher", it) }
                    FormField("ISBN", state.manualIsbn) { viewModel.onManualFieldChange("isbn", it) }
                    // KeyboardType.Number only picks the soft keyboard; the value still arrives as
                    // a String.
                    FormField("页数", state.manualPages, KeyboardType.Number) { viewModel.onManualFieldChange("pages", it) }
                    // singleLine = false makes InputBox drop its fixed 42dp height and start at
                    // three lines.
                    FormField("简介", state.manualDesc, singleLine = false) { viewModel.onManualFieldChange("desc", it) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The preview and its remove button appear only while manualCoverPreview
                        // is non-blank; AsyncImage loads that string as its model.
                        if (state.manualCoverPreview.isNotBlank()) {
                            AsyncImage(
                                model = state.manualCoverPreview,
                                contentDescription = "封面预览",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(width = 54.dp, height = 72.dp).clip(RoundedCornerShape(6.dp)).background(colors.bgSoft),
                            )
                            SmallButton("移除封面", colors.bgSoft, colors.textSub, viewModel::clearManualCover)
                        }
                        if (isPickingCover.value) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.primary, strokeWidth = 2.dp)
                        } else {
                            SmallButton("选择封面", colors.sealSoft, colors.primaryDark) {
                                // The flag is set before launching so the spinner shows at once,
                                // while the picker opens.
                                isPickingCover.value = true
                                coverPicker.launch("image/*")
                            }
                        }
                    }
                    // While isManualSaving is true the button shows a spinner in place of its
                    // label.
                    PrimaryButton("保存录入", state.isManualSaving, viewModel::submitManual)
                }
            } else {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(MoSpace.sm),
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        // Placeholder and keyboard follow the mode: ISBN gets a numeric keyboard
                        // and the ISBN prompt, any other mode a text keyboard and the title/author
                        // prompt. Passing onSearch makes the keyboard show a Search action that
                        // runs the same search as the button.
                        InputBox(
                            value = state.input,
                            placeholder = if (state.mode == SearchMode.ISBN) "输入 ISBN" else "书名、作者",
                            onValueChange = viewModel::onInputChange,
                            keyboardType = if (state.mode == SearchMode.ISBN) KeyboardType.Number else KeyboardType.Text,
                            onSearch = viewModel::search,
                        )
                    }
                    SmallButton("搜索", colors.primary, Color.White, viewModel::search)
                }
                val results = state.results
                // Order matters: a running search shows the spinner even over old results; the
                // empty state needs searched, so a screen where no search has run yet shows
                // neither message nor list.
                when {
                    state.isSearching -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
                    }
                    state.searched && results.isEmpty() -> EmptyState(title = "没有找到相关书籍", description = "换个关键词，或试试手动录入")
                    results.isNotEmpty() -> {
                        // The source line is shown only when the state names one.
                        if (state.source.isNotBlank()) {
                            Text(
                                "来源：${state.source}",
                                color = colors.textLight,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            )
                        }
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(MoSpace.sm),
                        ) {
                            // Rows are addressed by index into results; BookKeyLambda builds keys
                            // from each book's id and BookContentTypeLambda builds content types
                            // from DefaultContentType, both over the same results list.
                            items(
                                count = results.size,
                                key = BookKeyLambda({ it.id }, results),
                                contentType = BookContentTypeLambda(DefaultContentType, results),
                            ) { index ->
                                SearchResultItem(results, index, viewModel, onOpenBook, uiState)
                            }
                        }
                    }
                }
            }
        }

        // Drawn 100dp above the bottom edge, on top of everything else in the Box.
        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 100.dp))
    }
}

/**
 * A text field with its own hint: the placeholder is a separate Text under the BasicTextField,
 * drawn only while value is empty and placeholder is not. description, defaulting to the
 * placeholder, becomes the field's accessibility description.
 */
@Composable
private fun InputBox(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onSearch: (() -> Unit)? = null,
    description: String = placeholder,
) {
    val c = MoTheme.colors
    // Single-line boxes are fixed at 42dp with no vertical padding and centred text; multi-line
    // boxes have no fixed height and 10dp vertical padding, so they grow with their content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (singleLine) Modifier.height(42.dp) else Modifier)
            .clip(RoundedCornerShape(MoRadius.sm))
            .background(c.bgCard)
            .padding(horizontal = 12.dp, vertical = if (singleLine) 0.dp else 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, color = c.textLight, fontSize = 14.sp)
        // The IME action is Search only when onSearch is given; otherwise it is Default and the
        // onSearch handler is never triggered.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
            textStyle = TextStyle(color = c.textMain, fontSize = 14.sp),
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 3,
            cursorBrush = SolidColor(c.primary),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = if (onSearch != null) ImeAction.Search else ImeAction.Default,
            ),
            keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }),
        )
    }
}

/**
 * A labelled InputBox for the manual form: the empty placeholder means no hint text is drawn, and
 * the label doubles as the accessibility description.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = MoTheme.colors.textSub, fontSize = 12.sp)
        InputBox(value = value, placeholder = "", onValueChange = onValueChange, keyboardType = keyboardType, singleLine = singleLine, description = label)
    }
}

/**
 * A pill button; clip comes before background and clickable so the colour and the ripple stay
 * inside the rounded shape.
 */
@Composable
private fun SmallButton(text: String, background: Color, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(text, color = color, fontSize = 13.sp)
    }
}

@Composable
private fun PrimaryButton(text: String, busy: Boolean, onClick: () -> Unit) {
    // The first padding sits outside clip and background, so the 8dp top and 30dp bottom are
    // uncoloured margins; the second padding is inside the pill and sets its height around the
    // label.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 30.dp)
            .clip(RoundedCornerShape(MoRadius.pill))
            .background(MoTheme.colors.primary)
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
