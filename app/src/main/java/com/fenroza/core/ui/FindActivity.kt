package com.fenroza.core.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** 沿 ContextWrapper 链向上找到所在的 Activity；找不到时返回 null。 */
fun Context.findActivity(): Activity? {
    // Follows baseContext through wrapper contexts. Reaching a context that is not a wrapper ends
    // the search with null.
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
