/*
 * Renders the form for logging a reading session: a book chosen through a picker sheet, a duration
 * in minutes with quick chips, and an optional page count. State flows one way: the screen draws
 * whatever uiState holds and hands every edit, chip tap, picker action and save tap to a view
 * model method. The screen keeps only the transient toast text itself. One-off outcomes come back
 * through viewModel.effects, where Saved leads to a confirmation and a call to onBack, and
 * ShowToast shows its message. The private composables below are layout pieces used only by this screen.
 */
package com.fenroza.feature.record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.ui.BookPickerCard
import com.fenroza.core.ui.ShelfPickerSheet
import kotlinx.coroutines.delay

/** 记录阅读页：选书 + 时长 + 页数。 */
@Composable
fun RecordEditScreen(
    shelfId: Long = -1L,
    initialBookName: String = "",
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RecordEditViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the form redraws only while
    // visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The toast is local UI state rather than view model state, so it is lost when the screen
    // leaves composition.
    var toast by remember { mutableStateOf("") }

    // Keyed on the shelf id only, so a new initialBookName with the same shelfId does not
    // call load again.
    LaunchedEffect(shelfId) { viewModel.load(shelfId, initialBookName) }
    // Keyed on the view model, so the loop is started once for this instance rather than on every
    // recomposition.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Events are taken one at a time inside repeatOnLifecycle, so consumption stops when
            // the screen drops below STARTED and resumes when it returns.
            viewModel.effects.collect { event ->
                when (event) {
                    RecordEditEffect.Saved -> { toast = "记录已保存"; onBack() }
                    is RecordEditEffect.ShowToast -> toast = event.message
                }
            }
        }
    }
    // Each new non-blank message restarts this effect and cancels the previous timer. For example,
    // an error arriving 1500 ms after another one stays up for a full 2000 ms. Setting the same
    // text again changes no state, so the running timer keeps going.
    LaunchedEffect(toast) {
        if (toast.isNotBlank()) { delay(2000); toast = "" }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MoTheme.colors.bg),
    ) {
        // The form sits in its own Column so the picker sheet and toast below can be layered over
        // it inside the outer Box.
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(title = "记录阅读", onBack = onBack)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // 选书（复用共享 BookPickerCard）
                BookPickerCard(
                    "阅读的书籍",
                    state.selectedBookName,
                    state.selectedAuthor,
                    state.selectedCover,
                    viewModel::openPicker,
                )

                MoCard {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        FieldLabel("阅读时长（分钟）")
                        MoNumberField(
                            value = state.durationText,
                            onValueChange = viewModel::onDurationChange,
                            placeholder = "30",
                            fontSize = 16,
                        )
                        // A chip counts as selected only on an exact string match with the field.
                        // Typing "30" lights the chip whose minutes is 30, but "030" lights none.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // A chip tap goes through the same onDurationChange as typing, so the
                            // text field and the chip highlight always come from the same
                            // durationText.
                            DURATION_CHIPS.forEach { chip ->
                                DurationChipItem(
                                    chip = chip,
                                    selected = state.durationText == chip.minutes.toString(),
                                    onClick = { viewModel.onDurationChange(chip.minutes.toString()) },
                                )
                            }
                        }
                    }
                }

                MoCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        FieldLabel("读到的页数（可选）")
                        MoNumberField(
                            value = state.pagesText,
                            onValueChange = viewModel::onPagesChange,
                            placeholder = "如 128",
                            fontSize = 14,
                        )
                        Text(
                            text = "保存后将自动累加到这本书的当前页码与阅读统计",
                            color = MoTheme.colors.textLight,
                            fontSize = 11.sp,
                        )
                    }
                }

                // 动作按钮
                val saveSource = remember { MutableInteractionSource() }
                // Modifier order matters here: the outer padding is a margin outside the click
                // area, clip comes before background so the fill is rounded, and the inner padding
                // after clickable keeps the whole button height tappable.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 8.dp, bottom = 30.dp)
                        .clip(RoundedCornerShape(MoRadius.pill))
                        .background(MoTheme.colors.primary)
                        .clickable(interactionSource = saveSource, onClick = viewModel::save)
                        .padding(vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the label while saving. The click handler stays
                    // attached either way.
                    if (state.isSaving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = "保存记录",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }

        // The sheet is declared after the form inside the Box, so it draws on top of it.
        if (state.isPickerOpen) {
            ShelfPickerSheet(
                state.shelfItems,
                state.selectedShelfId,
                viewModel::selectBook,
                viewModel::closePicker,
            )
        }

        // Toast
        if (toast.isNotBlank()) {
            // It is declared last in the Box, so the toast draws above both the form and an open
            // picker sheet.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 100.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xE61D1C1A))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text(text = toast, color = Color.White, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    val c = MoTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val src = remember { MutableInteractionSource() }
        // A 40 dp box around the 20 dp icon gives the back arrow a larger touch target than the
        // icon itself.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable(interactionSource = src, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                tint = c.textMain,
            )
        }
        Text(text = title, color = c.textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun MoCard(content: @Composable () -> Unit) {
    // Content is placed in a Box, so several children would stack on one another. Callers pass a
    // single Column to lay items out vertically.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(MoTheme.colors.bgCard)
            .padding(16.dp),
    ) { content() }
}

@Composable
private fun FieldLabel(text: String) {
    Text(text = text, color = MoTheme.colors.textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun MoNumberField(value: String, onValueChange: (String) -> Unit, placeholder: String, fontSize: Int) {
    val c = MoTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(MoRadius.sm))
            .background(c.bg)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // KeyboardType.Number only picks the keyboard layout and does not filter input. Whatever
        // text arrives is passed unchanged to onValueChange, so the view model decides what counts
        // as valid.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = c.textMain, fontSize = fontSize.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(c.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only when the value is empty, including while the
                    // field has focus. It is drawn before inner so the cursor sits on top of it.
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = c.textLight, fontSize = fontSize.sp)
                    }
                    // The decorationBox must call inner exactly once, otherwise the editable text
                    // is not placed.
                    inner()
                }
            },
        )
    }
}

@Composable
private fun DurationChipItem(chip: DurationChip, selected: Boolean, onClick: () -> Unit) {
    val c = MoTheme.colors
    val src = remember { MutableInteractionSource() }
    // Clip comes before background and clickable so both follow the rounded shape. The padding
    // after clickable makes the whole pill, not just the glyphs, respond to taps.
    Text(
        text = chip.label,
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) c.primary else c.bgSoft)
            .clickable(interactionSource = src, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else c.textSub,
        fontSize = 12.sp,
    )
}
