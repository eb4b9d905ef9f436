/*
 * Renders the add or edit form for a reading excerpt, driven by ExcerptEditViewModel's uiState.
 * Every field shows a state value and sends each edit back through a view-model method, so the
 * screen keeps no form data of its own apart from a short-lived toast message. ExcerptEditScreen
 * loads the excerpt when its keys change, collects one-off effects only while the lifecycle is at
 * least STARTED, and navigates back once the state reports saved. The form is built from private
 * helpers: TopBar, MoTextArea for the two multi-line fields, and TagSection with TagChip for tags.
 * The shelf picker sheet and the toast are drawn over the form inside the same outer Box.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.ui.BookPickerCard
import com.fenroza.core.ui.ShelfPickerSheet
import kotlinx.coroutines.delay

/**
 * Hosts the whole screen. excerptId and initialBookId key the load, and initialBookName is passed
 * to load alongside them. The view model comes from Hilt by default, so callers normally pass
 * only the ids, the name and the back callback.
 */
@Composable
fun ExcerptEditScreen(
    excerptId: Long,
    initialBookId: Long,
    initialBookName: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ExcerptEditViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // rendered state only updates while the screen is visible.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // The toast text is held here rather than in the view model, and a blank string means no
    // toast. Setting it again to the text it already holds does not restart the timer below,
    // because the effect key stays the same.
    val toastState = remember { mutableStateOf("") }
    var toast by toastState

    // Runs again only when excerptId or initialBookId change. A change in initialBookName alone
    // does not reload, and recomposition with the same keys skips it.
    LaunchedEffect(excerptId, initialBookId) { viewModel.load(excerptId, initialBookId, initialBookName) }
    // Keyed on the view model so the collector starts once per instance. repeatOnLifecycle cancels
    // the collection when the lifecycle drops below STARTED and restarts it on return, so effects
    // are not handled while the screen is in the background.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Messages from collectExcerptEditEffects reach the local toast state, and onBack is
            // handed over for navigation.
            collectExcerptEditEffects(viewModel, onBack, toastState)
        }
    }
    // Each new non-blank toast restarts this effect, which clears the toast after 2000 ms. If a
    // second message arrives within that window, the old coroutine is cancelled and the new
    // message gets a full 2 seconds. Clearing to the empty string relaunches the effect once more,
    // and that run does nothing.
    LaunchedEffect(toast) { if (toast.isNotBlank()) { delay(2000); toast = "" } }
    // Runs whenever saved changes, but only a true value leaves the screen, so a false initial
    // value does nothing.
    LaunchedEffect(uiState.saved) { if (uiState.saved) onBack() }

    Box(modifier.fillMaxSize().background(MoTheme.colors.bg)) {
        Column(Modifier.fillMaxSize()) {
            // The title and the save label both switch on isEditing from the state. The screen
            // never works it out from excerptId itself.
            TopBar(if (uiState.isEditing) "编辑摘抄" else "新增摘抄", onBack)

            // While loading, only the spinner is shown beneath the top bar, so no field can be
            // edited before the state is filled.
            if (uiState.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(32.dp), MoTheme.colors.primary, strokeWidth = 2.dp)
                }
            } else {
                // The form scrolls as one column. The save button's bottom padding keeps it clear
                // of the screen edge at the end of the scroll.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Book picker (link to a shelf book)
                    BookPickerCard(
                        label = "关联书籍",
                        bookName = uiState.currentBookName,
                        author = uiState.currentAuthor,
                        coverPath = uiState.currentCover,
                        onClick = viewModel::openPicker,
                        canChangeBook = uiState.canChangeBook,
                    )

                    // Content
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("摘抄内容")
                        // The content area grows with its text from 96 dp up to 480 dp, and the
                        // box stops growing at the maximum.
                        MoTextArea(
                            value = uiState.content,
                            onValueChange = viewModel::onContentChange,
                            placeholder = "抄下打动你的句子…",
                            minHeight = 96.dp,
                            maxHeight = 480.dp,
                        )
                    }

                    // Reflection (my thoughts)
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("我的想法")
                        // The reflection area uses smaller bounds, 72 to 360 dp, so it starts
                        // shorter than the content area.
                        MoTextArea(
                            value = uiState.reflection,
                            onValueChange = viewModel::onReflectionChange,
                            placeholder = "写下此刻的感受与联想…",
                            minHeight = 72.dp,
                            maxHeight = 360.dp,
                        )
                    }

                    // Page number
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("页码")
                        // A fixed 140 by 42 dp box. The text field inside fills its width minus
                        // the 12 dp of horizontal padding on each side.
                        Box(
                            modifier = Modifier
                                .width(140.dp)
                                .height(42.dp)
                                .clip(RoundedCornerShape(MoRadius.sm))
                                .background(MoTheme.colors.bgCard)
                                .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // pageNum is kept as a String. The number keyboard type only changes
                            // the soft keyboard that is shown, so any filtering or parsing of the
                            // typed text is left to onPageChange.
                            BasicTextField(
                                value = uiState.pageNum,
                                onValueChange = viewModel::onPageChange,
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = androidx.compose.ui.text.TextStyle(
                                    color = MoTheme.colors.textMain, fontSize = 14.sp,
                                ),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                cursorBrush = SolidColor(MoTheme.colors.primary),
                                decorationBox = { inner ->
                                    Box(contentAlignment = Alignment.CenterStart) {
                                        // The placeholder is drawn under inner() in the same Box
                                        // and disappears as soon as one character is typed.
                                        if (uiState.pageNum.isEmpty()) {
                                            Text("如 128", color = MoTheme.colors.textLight, fontSize = 14.sp)
                                        }
                                        inner()
                                    }
                                },
                            )
                        }
                    }

                    // Tags
                    TagSection(
                        uiState = uiState,
                        onDraftChange = viewModel::onTagDraftChange,
                        onCommit = viewModel::commitTagDraft,
                        onRemove = viewModel::removeTag,
                        onAdd = viewModel::addTag,
                    )

                    // Save button
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 30.dp)
                            .clip(RoundedCornerShape(MoRadius.pill))
                            .background(MoTheme.colors.primary)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = viewModel::save,
                            )
                            .padding(vertical = 13.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While saving, the label is swapped for a 20 dp spinner inside the same
                        // padded Box.
                        if (uiState.isSaving) {
                            CircularProgressIndicator(Modifier.size(20.dp), Color.White, strokeWidth = 2.dp)
                        } else {
                            Text(
                                if (uiState.isEditing) "保存修改" else "保存摘抄",
                                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }

        // Shown while isPickerOpen is true. Both selection and dismissal are reported to the view
        // model, which owns that flag. It is declared after the Column, so it draws on top of the
        // form.
        if (uiState.isPickerOpen) {
            ShelfPickerSheet(
                items = uiState.shelfItems,
                selectedId = uiState.selectedShelfId,
                onSelect = viewModel::selectBook,
                onDismiss = viewModel::closePicker,
            )
        }
        // Declared last so it overlays both the form and the picker, 60 dp above the bottom edge.
        if (toast.isNotBlank()) {
            Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color(0xE61D1C1A))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) { Text(toast, color = Color.White, fontSize = 13.sp) }
        }
    }
}

/**
 * The back arrow and title row. The 40 dp touch target is larger than the 20 dp icon, and
 * indication is null, so a tap shows no ripple.
 */
@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    val mo = MoTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onBack,
            ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(20.dp), tint = mo.textMain)
        }
        Text(title, color = mo.textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A shared multi-line field with a placeholder. maxHeight defaults to 400 dp, though both callers
 * here pass their own.
 */
@Composable
private fun MoTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minHeight: Dp,
    maxHeight: Dp = 400.dp,
) {
    val mo = MoTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight, max = maxHeight)
            .clip(RoundedCornerShape(MoRadius.sm))
            .background(mo.bgCard)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // No singleLine or keyboard options are set, so Enter inserts line breaks. The 22 sp line
        // height spaces wrapped lines more widely than the 14 sp font size.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = androidx.compose.ui.text.TextStyle(
                color = mo.textMain, fontSize = 14.sp, lineHeight = 22.sp,
            ),
            cursorBrush = SolidColor(mo.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder shows only for an exactly empty value, so whitespace-only
                    // text hides it.
                    if (value.isEmpty()) Text(placeholder, color = mo.textLight, fontSize = 14.sp)
                    inner()
                }
            },
        )
    }
}

/**
 * Draws committed tags as removable chips, followed by an inline draft field in the same wrapping
 * FlowRow, and then an optional group of suggested tags. Typing goes to onDraftChange, the
 * keyboard Done action to onCommit, chip taps to onRemove and suggestion taps to onAdd. The
 * function keeps no state of its own.
 */
@Composable
private fun TagSection(
    uiState: ExcerptEditUiState,
    onDraftChange: (String) -> Unit,
    onCommit: () -> Unit,
    onRemove: (String) -> Unit,
    onAdd: (String) -> Unit,
) {
    val mo = MoTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("标签")
            // The count appears only when at least one tag exists. For example, three tags show
            // "3" beside the section title.
            if (uiState.tags.isNotEmpty()) {
                Text("${uiState.tags.size}", color = mo.textLight, fontSize = 11.sp)
            }
        }

        FlowRow(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(MoRadius.sm))
                .background(mo.bgCard).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each chip's lambda captures its own tag string, so a tap passes that value to
            // onRemove.
            uiState.tags.forEach { tag -> TagChip(tag, onRemove = { onRemove(tag) }) }

            // The draft field has a fixed 150 dp width, so FlowRow wraps it onto a new line when
            // it does not fit after the chips.
            Box(Modifier.width(150.dp).height(34.dp).padding(horizontal = 4.dp), contentAlignment = Alignment.CenterStart) {
                // ImeAction.Done together with onDone calls onCommit, so typed text is committed
                // from the keyboard. There is no on-screen button for committing the draft.
                BasicTextField(
                    value = uiState.tagDraft,
                    onValueChange = onDraftChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(color = mo.textMain, fontSize = 13.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onCommit() }),
                    singleLine = true,
                    cursorBrush = SolidColor(mo.primary),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The hint shows only while there are no tags and no draft, so once a
                            // tag exists the empty field stays blank.
                            if (uiState.tagDraft.isEmpty() && uiState.tags.isEmpty()) {
                                Text("输入后按回车添加", color = mo.textLight, fontSize = 13.sp)
                            }
                            inner()
                        }
                    },
                )
            }
        }

        // The whole suggestion block is left out when tagCandidates is empty.
        if (uiState.tagCandidates.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("点击添加", color = mo.textLight, fontSize = 11.sp)
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Tapping a candidate passes the bare value c to onAdd. The leading # is added
                    // only for display.
                    uiState.tagCandidates.forEach { c ->
                        Text(
                            text = "#$c",
                            modifier = Modifier.clip(RoundedCornerShape(14.dp))
                                .background(mo.bgSoft)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = { onAdd(c) },
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            color = mo.textSub, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The whole chip is the tap target for removal, not just the close icon, which is a 10 dp visual
 * cue.
 */
@Composable
private fun TagChip(tag: String, onRemove: () -> Unit) {
    val mo = MoTheme.colors
    Row(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(mo.sealSoft)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onRemove,
            )
            .padding(start = 10.dp, top = 5.dp, end = 8.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The # is prefixed here for display only. onRemove is given the tag string itself.
        Text("#$tag", color = mo.accentDark, fontSize = 12.sp)
        Icon(Icons.Filled.Close, "移除", Modifier.size(10.dp), tint = mo.textLight)
    }
}
