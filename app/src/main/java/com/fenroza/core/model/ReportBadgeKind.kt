package com.fenroza.core.model

/** 报告分类徽标 */
enum class ReportBadgeKind { PLAIN, EXCERPT, GLOBAL }
