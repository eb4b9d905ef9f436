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

/**
 * The title and loading text use bookName directly rather than a value from state, so they show
 * even before load finishes.
 */
@Composable
fun ReaderScreen(
    bookId: Long,
    bookName: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ReaderViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes are observed only while the screen is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val ctx = LocalContext.current
    // Holds the latest ReaderEvent.Toast message. An empty string means nothing is shown, and each
    // new event overwrites the previous text.
    var toast by remember { mutableStateOf("") }
    // 引用 ReaderHostFragment，用来在主题/字号/行距变化时推送设置
    var hostFragment by remember { mutableStateOf<ReaderHostFragment?>(null) }

    // Keyed on bookId, so load runs once per book and again only when the id changes. A
    // recomposition with the same id but a different bookName does not reload.
    LaunchedEffect(bookId) { viewModel.load(bookId, bookName) }
    LaunchedEffect(viewModel) {
        // repeatOnLifecycle cancels the collect when the lifecycle drops below STARTED and
        // restarts it on return, so events emitted while stopped are not handled by this
        // collector.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.events.collect { evt ->
                when (evt) {
                    is ReaderEvent.Toast -> toast = evt.message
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
                    Text("正在打开《$bookName》…", color = onBg, fontSize = 13.sp)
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
                                        putString("file_path", epubFile.absolutePath)
                                        putString("initial_locator", state.initialLocatorJson)
                                    }
                                    // Each progress report from the fragment goes straight to the
                                    // view model, with progress widened to Double.
                                    setOnProgress { progress, title, locator ->
                                        viewModel.onProgress(progress.toDouble(), title, locator)
                                    }
                                }
                                // 容器必须带 id，Fragment 才能挂载上来
                                if (id == View.NO_ID) id = View.generateViewId()
                                // add(id, f) depends on the id assigned just above. commit() only
                                // schedules the transaction, so the fragment attaches on a later
                                // main-thread pass, not immediately.
                                fm.beginTransaction()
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
                                text = bookName,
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
                        onFontSizePlus = { viewModel.onFontSizeChange(2) },
                        onFontSizeMinus = { viewModel.onFontSizeChange(-2) },
                        onLineSpacing = viewModel::onLineSpacingCycle,
                        onDismiss = viewModel::toggleSettings,
                    )
                }

                // Drawn after SettingsPanel, so it covers settings when both are visible.
                if (state.tocVisible) {
                    TocPanel(
                        currentTitle = state.chapterTitle,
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

    // The Unit key makes this run once per composition. On dispose it drops the fragment
    // reference, so any effect still running pushes nothing afterwards.
    DisposableEffect(Unit) {
        onDispose {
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

/**
 * 章节目录 — 只展示当前章节名，点击遮罩关闭。
 */
@Composable
private fun TocPanel(currentTitle: String, onDismiss: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The scrim dims the page with 40% black, and any tap on it calls onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        // Anchored to the right edge at 78% of the width and full height, drawn after the scrim so
        // it paints over it.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxWidth(0.78f)
                .fillMaxHeight()
                .background(MoTheme.colors.paper)
                .padding(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("目录", color = MoTheme.colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Lists only the current chapter name and falls back to the placeholder text while
                // no title is known.
                if (currentTitle.isNotBlank()) {
                    Text(
                        text = "· $currentTitle",
                        color = MoTheme.colors.ink,
                        fontSize = 12.sp,
                    )
                } else {
                    Text("目录待解析", color = MoTheme.colors.inkSoft, fontSize = 11.sp)
                }
            }
        }
    }
}
