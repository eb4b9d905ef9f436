/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. Try is the result of the asset retriever and the publication
 * opener: a success value or a failure value.
 */
package org.readium.r2.shared.util

sealed class Try<out S, out F> {
    class Success<out S, out F>(val value: S) : Try<S, F>()

    class Failure<out S, out F>(val value: F) : Try<S, F>()

    /** The success value, or null for a failure. */
    fun getOrNull(): S? = (this as? Success<S, F>)?.value
}
