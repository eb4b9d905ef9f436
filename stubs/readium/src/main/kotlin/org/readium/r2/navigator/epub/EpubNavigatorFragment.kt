/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. In place of Readium's web renderer, the navigator shows the
 * current chapter of the reading order as plain text in a vertical scroll view. Pulling past the end
 * of a chapter (a fresh drag that starts there) opens the next one at its start; pulling past the top
 * opens the previous one at its end. Each submitted EpubPreferences replaces the whole set: theme
 * colours, font size (ratio of 16sp) and line height (multiple of the font's). currentLocator
 * follows the scroll position.
 */
package org.readium.r2.navigator.epub

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.markup.ChapterContent
import org.readium.r2.shared.util.markup.chapterContent
import org.readium.r2.shared.util.markup.decodeText

/** Built by the FragmentFactory of [EpubNavigatorFactory]; it has no no-argument constructor. */
class EpubNavigatorFragment internal constructor(
    private val publication: Publication,
    initialLocator: Locator?,
) : Fragment() {

    private val readingOrder = publication.readingOrder

    /** Each chapter's share of the book is the uncompressed size of its file. */
    private val weights: List<Long> = readingOrder.map { publication.length(it.href).coerceAtLeast(1L) }
    private val totalWeight: Long = weights.sum()

    private val initialIndex = initialLocator?.let { indexOf(it.href) } ?: -1
    private var chapterIndex = initialIndex.coerceAtLeast(0)
    private var content: ChapterContent = contentAt(chapterIndex)
    private var chapterTitle: String? = titleAt(chapterIndex, content)

    private var preferences = EpubPreferences()
    private var scrollView: ChapterScrollView? = null
    private var textView: TextView? = null

    /** A fraction of the chapter to scroll to at the next layout (new chapter or new text size). */
    private var pendingProgression: Double? = null

    private val locatorState = MutableStateFlow(
        locatorAt(
            if (initialIndex >= 0) initialLocator?.locations?.progression?.coerceIn(0.0, 1.0) ?: 0.0 else 0.0,
        ),
    )

    /** The position at the top of the screen; it changes as the reader scrolls or turns chapters. */
    val currentLocator: StateFlow<Locator> = locatorState.asStateFlow()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        val density = context.resources.displayMetrics.density
        val text = TextView(context).apply {
            setPadding((20 * density).roundToInt(), (24 * density).roundToInt(), (20 * density).roundToInt(), (24 * density).roundToInt())
            this.text = content.text
        }
        val scroll = ChapterScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(text, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        textView = text
        scrollView = scroll
        // A recreated view comes back where the reader was.
        pendingProgression = locatorState.value.locations.progression ?: 0.0
        applyPreferences()
        return scroll
    }

    override fun onDestroyView() {
        scrollView = null
        textView = null
        pendingProgression = null
        super.onDestroyView()
    }

    /** Replaces the preferences in force; those left null fall back to the defaults. */
    fun submitPreferences(preferences: EpubPreferences) {
        val scroll = scrollView
        val relayout = preferences.fontSize != this.preferences.fontSize ||
            preferences.lineHeight != this.preferences.lineHeight
        // Keeps the reading position across the text reflow.
        if (scroll != null && relayout && pendingProgression == null) pendingProgression = scroll.progression()
        this.preferences = preferences
        applyPreferences()
    }

    private fun applyPreferences() {
        val scroll = scrollView ?: return
        val text = textView ?: return
        val theme = preferences.theme ?: Theme.LIGHT
        scroll.setBackgroundColor(theme.backgroundColor)
        text.setTextColor(theme.contentColor)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (BASE_FONT_SIZE_SP * (preferences.fontSize ?: 1.0)).toFloat())
        text.setLineSpacing(0f, (preferences.lineHeight ?: 1.0).toFloat())
        if (pendingProgression != null) scroll.requestLayout()
    }

    private fun indexOf(href: String): Int = readingOrder.indexOfFirst { it.href == href.substringBefore('#') }

    private fun contentAt(index: Int): ChapterContent =
        publication.read(readingOrder[index].href)?.let { chapterContent(decodeText(it)) } ?: ChapterContent("", null)

    /** The chapter's entry in the table of contents, else its own heading. */
    private fun titleAt(index: Int, content: ChapterContent): String? {
        val href = readingOrder[index].href
        return publication.tableOfContents.firstOrNull { it.href.substringBefore('#') == href }?.title ?: content.heading
    }

    private fun locatorAt(progression: Double): Locator {
        val link = readingOrder[chapterIndex]
        val before = weights.subList(0, chapterIndex).sum()
        val total = (before + progression * weights[chapterIndex]) / totalWeight
        return Locator(
            href = link.href,
            mediaType = link.mediaType ?: "application/xhtml+xml",
            title = chapterTitle,
            locations = Locator.Locations(progression = progression, totalProgression = total.coerceIn(0.0, 1.0)),
        )
    }

    private fun showChapter(index: Int, progression: Double) {
        chapterIndex = index
        content = contentAt(index)
        chapterTitle = titleAt(index, content)
        locatorState.value = locatorAt(progression)
        pendingProgression = progression
        textView?.text = content.text
        scrollView?.requestLayout()
    }

    private fun showNextChapter() {
        if (chapterIndex < readingOrder.lastIndex) showChapter(chapterIndex + 1, 0.0)
    }

    private fun showPreviousChapter() {
        if (chapterIndex > 0) showChapter(chapterIndex - 1, 1.0)
    }

    private inner class ChapterScrollView(context: Context) : ScrollView(context) {
        private val pullDistance = 64 * context.resources.displayMetrics.density
        private var downY = 0f
        private var atEndOnDown = false
        private var atStartOnDown = false
        private var turned = false

        fun range(): Int = ((getChildAt(0)?.height ?: 0) - (height - paddingTop - paddingBottom)).coerceAtLeast(0)

        fun progression(): Double = range().let { r -> if (r == 0) 0.0 else (scrollY.toDouble() / r).coerceIn(0.0, 1.0) }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.y
                    atEndOnDown = !canScrollVertically(1)
                    atStartOnDown = !canScrollVertically(-1)
                    turned = false
                }
                MotionEvent.ACTION_MOVE -> if (!turned) {
                    val pulled = downY - ev.y
                    if (atEndOnDown && pulled > pullDistance && chapterIndex < readingOrder.lastIndex) {
                        turned = true
                        showNextChapter()
                    } else if (atStartOnDown && -pulled > pullDistance && chapterIndex > 0) {
                        turned = true
                        showPreviousChapter()
                    }
                }
            }
            return super.dispatchTouchEvent(ev)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            super.onLayout(changed, l, t, r, b)
            val pending = pendingProgression ?: return
            pendingProgression = null
            scrollTo(0, (pending * range()).roundToInt())
            locatorState.value = locatorAt(progression())
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            // Scrolls made by layout before a pending position is applied don't count.
            if (pendingProgression == null) locatorState.value = locatorAt(progression())
        }
    }

    private companion object {
        const val BASE_FONT_SIZE_SP = 16.0
    }
}
