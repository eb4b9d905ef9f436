/*
 * The reader portrait: summary and reader type, thinking style, topic and emotion weights, reading
 * habits, domains, gaps and the growth timeline. Before a portrait exists an empty state offers to
 * generate one; afterwards the header regenerates it. Toasts come from the view model's effects.
 */
package com.fenroza.feature.portrait

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.BackTitleBar
import com.fenroza.core.designsystem.BarAction
import com.fenroza.core.designsystem.CountCell
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.InfoCard
import com.fenroza.core.designsystem.LabeledLines
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoSpace
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.designsystem.TagChips
import com.fenroza.core.designsystem.ToastOverlay
import kotlinx.coroutines.delay

/**
 * Renders the reader portrait from the view model's uiState in three states: a spinner while
 * loading, an empty state with a generate button when no portrait exists, or a scrolling column of
 * cards. Each card appears only when its data is present. Some sections read fields on portrait,
 * while topics, emotions, habit and timeline come straight from state. One-off effects are
 * collected only while the lifecycle is STARTED and land in a local toast holder. A second effect
 * clears that holder after two seconds, and ToastOverlay draws it over the page. User actions go
 * back to the view model as generate, generate(force = true) or toggleTimeline.
 */
@Composable
fun PortraitScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PortraitViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting when the lifecycle drops below STARTED, so the
    // screen keeps the last value it saw until it is started again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Null means no toast is shown. remember keeps the holder across recompositions but not across
    // a configuration change.
    val toast = remember { mutableStateOf<String?>(null) }
    val colors = MoTheme.colors

    // Keyed on viewModel, so collection is set up once per view model instance. repeatOnLifecycle
    // cancels the collecting block when the screen stops and runs it again when it starts.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectPortraitEffects(viewModel, toast) }
    }
    // Keyed on the toast text, so a new message cancels the pending delay and gets its own full
    // 2000 ms. Setting the same text again while it is still shown leaves the key unchanged and
    // does not restart the timer.
    LaunchedEffect(toast.value) {
        if (!toast.value.isNullOrBlank()) { delay(2000); toast.value = null }
    }

    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The regenerate action is only offered once a portrait exists; before that, the empty
            // state's button does the first generation.
            BackTitleBar("阅读画像", onBack) {
                if (state.portrait != null) {
                    // force = true is passed here, and the empty-state button calls generate()
                    // without it.
                    BarAction(if (state.isGenerating) "生成中…" else "重新生成") { viewModel.generate(force = true) }
                }
            }

            // Copied into a local val because a delegated state property cannot be smart-cast,
            // which lets the else branch use portrait as non-null.
            val portrait = state.portrait
            // isLoading is checked first, so the spinner wins even when a portrait is already
            // present.
            when {
                state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp), color = colors.primary, strokeWidth = 2.dp)
                }
                // notGenerated picks between a never-generated message and an unavailable message.
                // Both cases show the same generate button.
                portrait == null -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyState(
                        if (state.notGenerated) "还没有阅读画像" else "画像暂时不可用",
                        "根据你的书摘、对话与阅读记录生成专属画像",
                    )
                    Text(
                        if (state.isGenerating) "生成中…" else "生成画像",
                        modifier = Modifier.clip(RoundedCornerShape(MoRadius.pill)).background(colors.primary)
                            .clickable { viewModel.generate() }.padding(horizontal = 20.dp, vertical = 10.dp),
                        color = Color.White,
                        fontSize = 14.sp,
                    )
                }
                else -> Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(MoSpace.lg),
                ) {
                    InfoCard {
                        if (portrait.readerType.isNotBlank()) {
                            Text(portrait.readerType, color = colors.primaryDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                        if (portrait.portraitSummary.isNotBlank()) {
                            Text(portrait.portraitSummary, color = colors.textMain, fontSize = 14.sp, lineHeight = 22.sp)
                        }
                        // take(16) keeps the date plus hours and minutes of an ISO timestamp, and
                        // the T becomes a space. A blank updateTime is filtered out so no dangling
                        // separator is left; the version part always has text.
                        Text(
                            listOf("第 ${portrait.version} 版", portrait.updateTime.take(16).replace('T', ' ')).filter { it.isNotBlank() }.joinToString(" · "),
                            color = colors.textLight,
                            fontSize = 11.sp,
                        )
                        // Labelled block of the notes on what changed, drawn only when the list
                        // has entries.
                        if (portrait.changeNote.isNotEmpty()) LabeledLines("本次变化", portrait.changeNote)
                    }

                    // The section shows when either the style text or the focus tags exist, and
                    // each part inside is checked on its own.
                    if (portrait.thinkStyle.isNotBlank() || portrait.thinkFocus.isNotEmpty()) {
                        SectionTitle("思维方式")
                        InfoCard {
                            if (portrait.thinkStyle.isNotBlank()) Text(portrait.thinkStyle, color = colors.textMain, fontSize = 14.sp, lineHeight = 21.sp)
                            if (portrait.thinkFocus.isNotEmpty()) TagChips(portrait.thinkFocus)
                        }
                    }

                    // Topic and emotion weights come from state rather than portrait. The
                    // isNotEmpty checks also keep WeightBars from receiving an empty list.
                    if (state.topics.isNotEmpty()) {
                        SectionTitle("关注主题")
                        InfoCard { WeightBars(state.topics) }
                    }
                    if (state.emotions.isNotEmpty()) {
                        SectionTitle("情绪色彩")
                        InfoCard { WeightBars(state.emotions) }
                    }

                    // habit is nullable, and when it is null the whole reading-habit section is
                    // skipped.
                    state.habit?.let { habit ->
                        SectionTitle("阅读习惯")
                        InfoCard {
                            // The four counts share one row with SpaceBetween, so they spread
                            // across the full card width.
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                CountCell("摘抄", habit.excerptCount)
                                CountCell("对话", habit.conversationCount)
                                CountCell("阅读记录", habit.readRecordCount)
                                CountCell("阅读分钟", habit.totalReadMinutes)
                            }
                            // Label and text pairs, where blank descriptions are dropped; if all
                            // five are blank, only the count row shows.
                            val notes = listOf(
                                "摘抄频率" to habit.excerptFrequency,
                                "对话频率" to habit.dialogueFrequency,
                                "思考深度" to habit.reflectionDepth,
                                "阅读坚持" to habit.readingPersistence,
                                "偏好深度" to habit.preferredDepth,
                            ).filter { it.second.isNotBlank() }
                            notes.forEach { (label, text) ->
                                Text("$label：$text", color = colors.textSub, fontSize = 13.sp)
                            }
                        }
                    }

                    // Shown when any of the three lists has entries, and each labelled block
                    // inside is drawn only if its own list is non-empty.
                    if (portrait.topDomains.isNotEmpty() || portrait.cognitiveGaps.isNotEmpty() || portrait.topConfusions.isNotEmpty()) {
                        SectionTitle("领域与盲区")
                        InfoCard {
                            if (portrait.topDomains.isNotEmpty()) LabeledLines("擅长领域", portrait.topDomains)
                            if (portrait.cognitiveGaps.isNotEmpty()) LabeledLines("认知盲区", portrait.cognitiveGaps)
                            if (portrait.topConfusions.isNotEmpty()) LabeledLines("常见困惑", portrait.topConfusions)
                        }
                    }

                    // Whether the section shows depends on the full timeline, but the rows come
                    // from visibleTimeline, and the toggle label counts the full list.
                    if (state.timeline.isNotEmpty()) {
                        SectionTitle("成长轨迹")
                        InfoCard {
                            state.visibleTimeline.forEach { item ->
                                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    // Date, version and trigger label are joined with blanks
                                    // skipped; the "v" prefix means the version part is never
                                    // blank.
                                    Text(
                                        listOf(item.date, "v${item.version}", item.triggerLabel).filter { it.isNotBlank() }.joinToString(" · "),
                                        color = colors.textLight,
                                        fontSize = 11.sp,
                                    )
                                    if (item.label.isNotBlank()) Text(item.label, color = colors.textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                    if (item.readerType.isNotBlank()) Text(item.readerType, color = colors.primaryDark, fontSize = 12.sp)
                                    if (item.summary.isNotBlank()) Text(item.summary, color = colors.textSub, fontSize = 13.sp, lineHeight = 19.sp)
                                    // Every change line is drawn, with no limit on how many.
                                    item.changes.forEach { Text("· $it", color = colors.textSub, fontSize = 12.sp) }
                                }
                            }
                            // canToggleTimeline comes from state. Tapping calls toggleTimeline,
                            // and the label follows timelineExpanded.
                            if (state.canToggleTimeline) {
                                Text(
                                    if (state.timelineExpanded) "收起" else "展开全部（${state.timeline.size}）",
                                    modifier = Modifier.clickable { viewModel.toggleTimeline() }.padding(vertical = 4.dp),
                                    color = colors.primaryDark,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Placed last in the Box, so it draws above the page content.
        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp))
    }
}

/**
 * One bar per item, its length relative to the heaviest (the list comes sorted, heaviest first).
 */
@Composable
private fun WeightBars(items: List<WeightItem>) {
    // Bar widths are fractions of the largest value. For example, values 0.8 and 0.4 give max 0.8
    // and widths 1.0 and 0.5 of the track.
    val colors = MoTheme.colors
    // maxOf throws on an empty list, which the callers' isNotEmpty checks prevent. A max of zero
    // or below becomes 1.0 so the division below never divides by zero.
    val max = items.maxOf { it.value }.takeIf { it > 0 } ?: 1.0
    items.forEach { item ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fixed 84 dp width with one line lines up all the bars, even when names differ in
            // length.
            Text(item.name, modifier = Modifier.width(84.dp), color = colors.textMain, fontSize = 13.sp, maxLines = 1)
            // The grey track fills the remaining width, and the inner bar takes a fraction of it.
            // That fraction is clamped to 0.02..1, so a value of 0 with max 0.8 still shows a 2%
            // sliver instead of nothing.
            Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(colors.bgSoft)) {
                Box(
                    Modifier
                        .fillMaxWidth((item.value / max).toFloat().coerceIn(0.02f, 1f))
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.primary),
                )
            }
        }
    }
}
