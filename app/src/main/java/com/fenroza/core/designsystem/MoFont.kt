/*
 * Holds seven fixed text sizes in sp, from largest display to smallest micro.
 */
package com.fenroza.core.designsystem

import androidx.compose.ui.unit.sp

object MoFont {
  val display = 30.sp
  val title = 20.sp
  val titleSm = 17.sp
  val bodyLg = 16.sp
  val body = 15.sp
  val caption = 13.sp
  val micro = 12.sp
}
