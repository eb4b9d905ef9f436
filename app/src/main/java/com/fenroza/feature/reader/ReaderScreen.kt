/*
 * Renders the reading screen for one book. It asks ReaderViewModel to load the book, then shows a
 * spinner, an error with a back action, or the EPUB reader, depending on the collected ui state.
 * The EPUB is displayed by a ReaderHostFragment that is added into a FrameLayout created through
 * AndroidView. A remembered reference to that fragment lets theme, font size and line spacing
 * changes in state be pushed into it, and the fragment reports reading progress back through
 * viewModel.onProgress. Layered over the fragment are a tap area that toggles the top and bottom
 * bars, the settings and table of contents panels, and a toast fed by the view model's one-off
 * events.
 */
package com.fenroza.feature.reader

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import kotlinx.coroutines.delay

/**
 * The title and loading text use initialBookName directly rather than a value from state, so they
 * show even before load finishes.
 */
@Composable
fun ReaderScreen(
    bookId: Long,
    initialBookName: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ReaderViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes are observed only while the screen is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val ctx = LocalContext.current
    // Holds the latest ReaderEffect.ShowToast message. An empty string means nothing is shown, and each
    // new event overwrites the previous text; it clears itself after two seconds.
    var toast by remember { mutableStateOf("") }
    LaunchedEffect(toast) { if (toast.isNotBlank()) { delay(2000); toast = "" } }
    // 引用 ReaderHostFragment，用来在主题/字号/行距变化时推送设置
    var hostFragment by remember { mutableStateOf<ReaderHostFragment?>(null) }

    // Keyed on bookId, so load runs once per book and again only when the id changes. A
    // recomposition with the same id but a different initialBookName does not reload.
    LaunchedEffect(bookId) { viewModel.load(bookId, initialBookName) }
    LaunchedEffect(viewModel) {
        // repeatOnLifecycle cancels the collect when the lifecycle drops below STARTED and
        // restarts it on return, so events emitted while stopped are not handled by this
        // collector.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.effects.collect { evt ->
                when (evt) {
                    is ReaderEffect.ShowToast -> toast = evt.message
                }
            }
        }
    }

    // These colors are shared by the loading, error and bar content, so every piece of text and
    // every background follows the current reading theme.
    val theme = state.theme
    val bg = Color(theme.background)
    val onBg = Color(theme.textColor)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(bg),
    ) {
        // Branches are checked in order: isLoading wins over an error, and an error wins over a
        // file. When none holds, only the themed background and any toast are drawn.
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = MoTheme.colors.primary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("正在打开《$initialBookName》…", color = onBg, fontSize = 13.sp)
                }
            }

            // Reached only once loading has finished. The button calls onBack directly and offers
            // no retry.
            state.loadError.isNotBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = state.loadError, color = onBg, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "返回",
                        modifier = Modifier
                            .clip(RoundedCornerShape(MoRadius.pill))
                            .background(MoTheme.colors.sealSoft)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onBack,
                            )
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        color = MoTheme.colors.primary,
                        fontSize = 14.sp,
                    )
                }
            }

            state.epubFile != null -> {
                // Copies the file into a non-null local for the factory lambda to capture. The
                // enclosing branch already guarantees it is non-null here.
                val epubFile = state.epubFile ?: return@Box
                // AndroidView runs factory only once, when the view first enters composition. A
                // later change to epubFile or initialLocatorJson in state does not rebuild the
                // container or the fragment.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        FrameLayout(context).apply {
                            // The fragment is attached only when the Compose context is a
                            // FragmentActivity. Otherwise the FrameLayout stays empty and
                            // hostFragment stays null, so the settings pushes below do nothing.
                            val activity = context as? FragmentActivity
                            if (activity != null) {
                                val fm = activity.supportFragmentManager
                                val f = ReaderHostFragment().apply {
                                    // The absolute path and the saved locator JSON travel as
                                    // fragment arguments under the keys "file_path" and
                                    // "initial_locator".
                                    arguments = Bundle().apply {
                                        putString(ReaderHostFragment.ARG_FILE_PATH, epubFile.absolutePath)
                                        putString(ReaderHostFragment.ARG_INITIAL_LOCATOR, state.initialLocatorJson)
                                    }
                                    // Each progress report from the fragment goes straight to the
                                    // view model.
                                    onProgress = { progress, title, locator ->
                                        viewModel.onProgress(progress, title, locator)
                                    }
                                }
                                // 容器必须带 id，Fragment 才能挂载上来
                                if (id == View.NO_ID) id = View.generateViewId()
                                // add(id, f) depends on the id assigned just above. commit() only
                                // schedules the transaction, so the fragment attaches on a later
                                // main-thread pass, not immediately.
                                fm.beginTransaction()
                                    // A host restored with a recreated activity targets the old
                                    // container id, which no longer exists, so it is removed
                                    // rather than left beside the new one.
                                    .apply { fm.fragments.filterIsInstance<ReaderHostFragment>().forEach { remove(it) } }
                                    .add(id, f)
                                    .commit()
                                // Keeping the fragment in remembered state is what gives the
                                // settings effect below a target to call.
                                hostFragment = f
                            }
                        }
                    },
                )

                // 主题/字号/行距变化 → 推给 ReaderHostFragment
                LaunchedEffect(theme, state.fontSize, state.lineSpacingIndex) {
                    // Each restart pushes all three settings, not only the one that changed, and
                    // the safe calls skip the push while no fragment is attached. The effect is
                    // keyed on lineSpacingIndex, but the value it sends is state.lineSpacing.
                    hostFragment?.applyTheme(theme)
                    hostFragment?.applyFontSize(state.fontSize)
                    hostFragment?.applyLineSpacing(state.lineSpacing)
                }

                // 中央点击区域（toggle 控制条）
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 200.dp, horizontal = 0.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = viewModel::toggleChrome,
                        ),
                )

                // 顶部标题栏
                if (state.chromeVisible) {
                    // Sits at the top of the Box through default alignment. The 0.96 alpha
                    // background lets the page faintly show through.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(bg.copy(alpha = 0.96f))
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // A 40dp touch target with no ripple, matching ToolButton.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onBack,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "返回",
                                modifier = Modifier.size(20.dp),
                                tint = onBg,
                            )
                        }
                        // weight(1f) gives the titles the width left after the back button and the
                        // two tool buttons. Long names are therefore cut to one line instead of
                        // pushing the buttons off screen.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = initialBookName,
                                color = onBg,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                            )
                            // The chapter subtitle appears only when a title is known, so the bar
                            // is shorter until one arrives.
                            if (state.chapterTitle.isNotBlank()) {
                                Text(
                                    text = state.chapterTitle,
                                    color = onBg.copy(alpha = 0.6f),
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                        // Each button only flips a visibility flag in the view model. The table of
                        // contents and settings flags are independent, so both panels can be open
                        // at once.
                        ToolButton(Icons.Filled.List, onBg, onClick = { viewModel.toggleToc() })
                        ToolButton(Icons.Filled.FormatSize, onBg, onClick = { viewModel.toggleSettings() })
                    }
                }

                // 底部进度条
                if (state.chromeVisible) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(bg.copy(alpha = 0.96f))
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // progressPercent is read as a fraction: for example, 0.4567 × 100
                            // formats as "45.7%".
                            Text(
                                text = "%.1f%%".format(state.progressPercent * 100),
                                color = onBg.copy(alpha = 0.7f),
                                fontSize = 12.sp,
                            )
                            Spacer(Modifier.weight(1f))
                            // ifBlank shows a dash until a chapter title is known, which keeps the
                            // row from collapsing.
                            Text(
                                text = state.chapterTitle.ifBlank { "—" },
                                color = onBg.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                        // 进度条
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(onBg.copy(alpha = 0.15f)),
                        ) {
                            // The fill fraction is clamped to 0..1. For example, 1.2 draws a full
                            // bar and -0.1 draws an empty one.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(state.progressPercent.toFloat().coerceIn(0f, 1f))
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(MoTheme.colors.primary),
                            )
                        }
                    }
                }

                // Plus and minus request changes of +2 and -2. Dismissing calls the same toggle
                // that opened the panel.
                if (state.settingsVisible) {
                    SettingsPanel(
                        state = state,
                        onThemeChange = viewModel::onThemeChange,
                        onFontIncrease = { viewModel.onFontSizeChange(2) },
                        onFontDecrease = { viewModel.onFontSizeChange(-2) },
                        onLineSpacing = viewModel::onLineSpacingCycle,
                        onDismiss = viewModel::toggleSettings,
                    )
                }

                // Drawn after SettingsPanel, so it covers settings when both are visible.
                if (state.tocVisible) {
                    TocPanel(
                        chapterTitle = state.chapterTitle,
                        onDismiss = viewModel::toggleToc,
                    )
                }
            }
        }

        // The toast is a child of the outer Box, outside the when, so it appears over the loading,
        // error and reader states alike.
        if (toast.isNotBlank()) {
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

    // The Unit key makes this run once per composition. On dispose it removes the fragment from the
    // activity and drops the reference, so any effect still running pushes nothing afterwards.
    DisposableEffect(Unit) {
        onDispose {
            hostFragment?.let { f -> (ctx as? FragmentActivity)?.supportFragmentManager?.beginTransaction()?.remove(f)?.commitAllowingStateLoss() }
            hostFragment = null
        }
    }
}

/**
 * A 40dp square button with no ripple and a 20dp tinted icon. It carries no content description,
 * so screen readers get no label for it.
 */
@Composable
private fun ToolButton(
    vector: ImageVector,
    tint: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
    }
}

/*
 * Holds small reader UI helpers: two functions that return the current value of a Compose state
 * holder.
 */
/**
 * When called during composition, reading value subscribes the caller, so it recomposes whenever
 * the state changes.
 */
private fun currentText(state: MutableState<String>) = state.value

private fun currentHostFragment(state: MutableState<ReaderHostFragment>) = state.value

/*
 * Draws a reader settings overlay from a ReaderUiState snapshot and sends every choice out through
 * callbacks instead of changing anything itself. Data flows one way: the caller passes state in,
 * and taps call onThemeChange, the font callbacks, onLineSpacing or onDismiss. The shown
 * selection, font size and spacing change only when the caller recomposes with a new state. The
 * only things it remembers are interaction sources for its clickable areas.
 */
// Settings panel that sits over the reader: a dimmed backdrop and a bottom sheet with
// background themes, font size and line spacing. It uses the member below, declared
// elsewhere in this file:
//   @Composable private fun RoundButton(s: String, onClick: () -> Unit)
@Composable
private fun SettingsPanel(
    state: ReaderUiState,
    onThemeChange: (ReaderTheme) -> Unit,
    onFontIncrease: () -> Unit,
    onFontDecrease: () -> Unit,
    onLineSpacing: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once and reused for the sheet fill and every label, so switching the app theme
    // recolours the panel on the next recomposition.
    val colors = MoTheme.colors
    // Color(0x66000000) is ARGB black at alpha 0x66, about 40% opacity, so the page stays visible.
    // With indication = null a tap on the backdrop shows no ripple and calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    ) {
        // Modifier order matters here. clip comes before background so the fill takes the rounded
        // top corners. The swallowing clickable comes before padding, so taps on the 20.dp padding
        // strip are consumed too and never close the panel.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(colors.bgCard)
                // Swallows taps so they don't reach the dismissing backdrop
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = "阅读设置", color = colors.textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)

            // Theme
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "背景", color = colors.textLight, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One swatch per ReaderTheme entry, in declaration order. Selection is plain
                    // equality with state.theme, so only a swatch equal to state.theme shows as
                    // selected.
                    ReaderTheme.entries.forEach { theme ->
                        val selected = state.theme == theme
                        // This remember call sits inside forEach and is tied to its position in
                        // the loop. That holds steady because the entries list is fixed.
                        Column(
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onThemeChange(theme) },
                            ),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Each swatch is filled with that theme's own background, so it
                            // previews the page colour and not the app palette.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(theme.background))
                                    .then(if (selected) Modifier.padding(0.dp) else Modifier),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The check mark uses the theme's own textColor on its own
                                // background, the same pairing the reader uses for that theme.
                                if (selected) {
                                    Text(text = "✓", color = Color(theme.textColor), fontSize = 18.sp)
                                }
                            }
                            // Besides the check mark, only the label colour marks the selection:
                            // primary when chosen, textLight otherwise.
                            Text(
                                text = theme.label,
                                color = if (selected) colors.primary else colors.textLight,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }

            // Font size
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "字号", color = colors.textLight, fontSize = 12.sp)
                // A weighted spacer takes all free width, which pushes the buttons and value to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // No bounds are checked here. Any minimum or maximum font size is left to the
                // onFontDecrease and onFontIncrease handlers.
                RoundButton("A-") { onFontDecrease() }
                Spacer(modifier = Modifier.width(10.dp))
                // Shows the raw value with no unit. A fontSize of 18 renders as "18".
                Text(
                    text = state.fontSize.toString(),
                    color = colors.textMain,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(10.dp))
                RoundButton("A+") { onFontIncrease() }
            }

            // Line spacing
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "行距", color = colors.textLight, fontSize = 12.sp)
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = state.lineSpacing.toString(),
                    color = colors.textMain,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(10.dp))
                // One button with no reverse direction. The spacing value that comes next is
                // decided entirely by the onLineSpacing handler and shows up here through state.
                RoundButton("切换") { onLineSpacing() }
            }
        }
    }
}

/*
 * Draws two private reader controls: a pill-shaped tappable label and a contents overlay that dims
 * the whole screen and shows a side panel naming the current chapter. Both take their colors from
 * MoTheme and pass a null indication to clickable, so taps show no ripple. The overlay closes
 * through onDismiss when the dimmed area is tapped, while the panel consumes its own taps.
 */
@Composable
private fun RoundButton(label: String, onClick: () -> Unit) {
    val c = MoTheme.colors
    // The interaction source is remembered so the same instance survives recomposition, as
    // clickable needs one when an explicit indication, here none, is given.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(MoRadius.pill))
            .background(c.bgSoft)
            .clickable(source, null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(label, fontSize = 12.sp, color = c.textMain)
    }
}

@Composable
private fun TocPanel(chapterTitle: String, onDismiss: () -> Unit) {
    val c = MoTheme.colors
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(source, null, onClick = onDismiss)
    ) {
        val panelSource = remember { MutableInteractionSource() }
        // The panel is aligned to the right edge and given a fixed 280dp width before fillMaxSize,
        // so the width stays 280dp and only the height fills the screen.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(280.dp)
                .fillMaxSize()
                .background(c.bgCard)
                // Swallows taps so clicks inside the panel don't dismiss it
                .clickable(panelSource, null) {}
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("目录", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = c.textMain)
            // The current-chapter line appears only when the title has non-whitespace characters;
            // an empty or blank title leaves just the heading and the note.
            if (chapterTitle.isNotBlank()) {
                Text(
                    "当前：$chapterTitle",
                    fontSize = 12.sp,
                    color = c.primaryDark,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.sealSoft)
                        .padding(10.dp)
                )
            }
            Text(
                "完整目录将在后续版本接入 Readium 的 tableOfContents。",
                fontSize = 11.sp, color = c.textLight, lineHeight = 17.sp
            )
        }
    }
}
