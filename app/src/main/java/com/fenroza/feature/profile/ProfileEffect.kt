/*
 * One-off profile screen events; only toasts for now.
 */
package com.fenroza.feature.profile

sealed interface ProfileEffect {
    data class ShowToast(val message: String) : ProfileEffect
}
