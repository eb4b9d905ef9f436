/*
 * Header text for a ReportDoc, whose five fields all default to an empty string.
 */
package com.fenroza.core.model

data class ReportHero(val ribbon: String = "", val eyebrow: String = "", val title: String = "",
                      val subtitle: String = "", val byline: String = "")
