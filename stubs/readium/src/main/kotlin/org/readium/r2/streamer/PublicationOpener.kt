/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. The opener turns a retrieved asset into a Publication through
 * its parser.
 */
package org.readium.r2.streamer

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.streamer.parser.PublicationParser

class PublicationOpener(
    private val publicationParser: PublicationParser,
) {
    /** Parses [asset]; nothing here asks the user anything, whatever [allowUserInteraction] says. */
    suspend fun open(asset: Asset, allowUserInteraction: Boolean): Try<Publication, Exception> =
        publicationParser.parse(asset)
}
