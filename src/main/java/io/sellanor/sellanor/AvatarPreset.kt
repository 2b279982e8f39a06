/*
 * Describes a selectable avatar by id, title, and drawable resource.
 */
package io.sellanor.sellanor

import androidx.annotation.DrawableRes

data class AvatarPreset(
  val id: String,
  val title: String,
  @DrawableRes val drawableRes: Int
)
