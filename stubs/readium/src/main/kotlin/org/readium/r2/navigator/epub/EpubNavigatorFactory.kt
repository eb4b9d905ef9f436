/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. The factory's FragmentFactory builds EpubNavigatorFragment for
 * its publication when a fragment manager instantiates that class by name.
 */
package org.readium.r2.navigator.epub

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class EpubNavigatorFactory(
    private val publication: Publication,
) {
    /** Each navigator it builds starts at [initialLocator], or at the start of the book when null. */
    fun createFragmentFactory(initialLocator: Locator?): FragmentFactory = object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == EpubNavigatorFragment::class.java.name) {
                EpubNavigatorFragment(publication, initialLocator)
            } else {
                super.instantiate(classLoader, className)
            }
    }
}
