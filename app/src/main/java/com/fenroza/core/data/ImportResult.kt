package com.fenroza.core.data

/** 导入结果。 */
data class ImportResult(val imported: Int = 0, val skipped: Int = 0)
