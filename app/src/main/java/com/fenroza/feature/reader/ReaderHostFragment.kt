/*
 * Opens the book file named by the arguments as a Readium publication in onCreate, then mounts an
 * EPUB navigator as a child fragment and forwards its locator stream to onProgress. The
 * publication outlives view recreation and is closed only in onDestroy, while the navigator and
 * container references go with the view. Preference calls work before or after the view exists.
 */
package com.fenroza.feature.reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.R
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser

/**
 * Hosts a Readium [EpubNavigatorFragment] as a child fragment. The publication is opened in
 * [onCreate] and the child fragment factory is built from an [EpubNavigatorFactory], starting at
 * the locator passed in [ARG_INITIAL_LOCATOR] (null when absent, blank or unparseable).
 *
 * [pendingTheme]/[pendingFontSize]/[pendingLineSpacing] keep the last requested preferences: they
 * are submitted together at once when the navigator already exists and again from [onViewCreated].
 */
class ReaderHostFragment : Fragment() {
    private var publication: Publication? = null
    private var navigator: EpubNavigatorFragment? = null
    private var containerView: FrameLayout? = null
    private var pendingTheme: ReaderTheme? = null
    private var pendingFontSize: Int? = null
    private var pendingLineSpacing: Double? = null

    /**
     * Receives totalProgression as a fraction from 0 to 1, not scaled by 100, then the title and
     * the locator JSON accepted by ARG_INITIAL_LOCATOR.
     */
    var onProgress: ((percentage: Double, chapterTitle: String, positionCfiJson: String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory goes in before super.onCreate, which re-instantiates the navigator on restore.
        installNavigatorFactory()
        super.onCreate(savedInstanceState)
    }

    private fun installNavigatorFactory() {
        val filePath = requireArguments().getString(ARG_FILE_PATH).orEmpty()
        val initialLocatorJson = requireArguments().getString(ARG_INITIAL_LOCATOR)

        val file = File(filePath)
        // A missing file leaves publication null and skips installing the navigator factory.
        if (!file.exists()) return

        val openedPublication = openPublication(file) ?: return
        publication = openedPublication
        val factory = EpubNavigatorFactory(openedPublication)
        val initialLocator = initialLocatorJson
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Locator.fromJSON(JSONObject(it)) }.getOrNull() }
        // The factory must be installed before onViewCreated adds the child, because the child
        // manager instantiates EpubNavigatorFragment by class through it.
        @Suppress("DEPRECATION")
        childFragmentManager.fragmentFactory = factory.createFragmentFactory(initialLocator)
    }

    /**
     * Blocks the calling thread until the file is retrieved and parsed; failure in either step
     * yields null instead of throwing.
     */
    private fun openPublication(file: File): Publication? = runBlocking {
        val context = requireContext()
        val httpClient = DefaultHttpClient()
        val assetRetriever = AssetRetriever(context.contentResolver, httpClient)
        val asset = assetRetriever.retrieve(file).getOrNull() ?: return@runBlocking null
        val parser = DefaultPublicationParser(
            context = context,
            httpClient = httpClient,
            assetRetriever = assetRetriever,
            pdfFactory = null,
        )
        PublicationOpener(parser).open(asset, allowUserInteraction = false).getOrNull()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = FrameLayout(requireContext()).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        containerView = this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a publication no factory is installed, so no navigator can be added.
        if (publication == null) return
        // The container is built in code without an id. It gets a fixed one, so that a navigator
        // restored from saved state finds the same container id in the new view.
        val containerId = R.id.reader_navigator_container
        view.id = containerId
        // Only a first creation adds the child; after a state restore the manager recreates it,
        // and it is found by TAG.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(containerId, EpubNavigatorFragment::class.java, Bundle(), TAG)
                .commitNow()
        }
        navigator = childFragmentManager.findFragmentByTag(TAG) as? EpubNavigatorFragment
        val nav = navigator ?: return
        // Replays preferences requested before the navigator existed; each call submits the whole set.
        pendingTheme?.let { applyTheme(it) }
        pendingFontSize?.let { applyFontSize(it) }
        pendingLineSpacing?.let { applyLineSpacing(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on each start, so progress is reported
            // only between onStart and onStop.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                nav.currentLocator.collect { locator ->
                    val percentage = locator.locations.totalProgression ?: 0.0
                    val title = locator.title.orEmpty()
                    // A serialization failure passes an empty string rather than ending the
                    // collection.
                    val locJson = runCatching { locator.toJSON().toString() }.getOrDefault("")
                    onProgress?.invoke(percentage, title, locJson)
                }
            }
        }
    }

    fun applyTheme(theme: ReaderTheme) {
        // Recorded before the navigator check so that a call made before the view exists is
        // replayed in onViewCreated.
        pendingTheme = theme
        navigator?.let { nav ->
            runCatching {
                @Suppress("DEPRECATION")
                nav.submitPreferences(pendingPreferences())
            }
        }
    }

    fun applyFontSize(size: Int) {
        pendingFontSize = size
        navigator?.let { nav ->
            runCatching {
                @Suppress("DEPRECATION")
                nav.submitPreferences(pendingPreferences())
            }
        }
    }

    fun applyLineSpacing(spacing: Double) {
        pendingLineSpacing = spacing
        navigator?.let { nav ->
            runCatching {
                @Suppress("DEPRECATION")
                nav.submitPreferences(pendingPreferences())
            }
        }
    }

    /**
     * submitPreferences replaces the whole set, so every submission carries all three pending values.
     * The font size goes as a ratio of a base size of 16: 24 is submitted as 1.5 and 12 as 0.75.
     */
    private fun pendingPreferences() = EpubPreferences(
        theme = pendingTheme?.toReadiumTheme(),
        fontSize = pendingFontSize?.let { it / 16.0 },
        lineHeight = pendingLineSpacing,
    )

    override fun onDestroyView() {
        // Once cleared, apply calls only update the pending values until a new view attaches a
        // navigator.
        navigator = null
        containerView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Close failures are ignored so that super.onDestroy still runs.
        runCatching { publication?.close() }
        publication = null
        super.onDestroy()
    }

    companion object {
        const val ARG_FILE_PATH = "file_path"
        const val ARG_INITIAL_LOCATOR = "initial_locator"
        /**
         * Used both to add the navigator and to find it again.
         */
        private const val TAG = "EpubNavigatorFragment"
    }
}
