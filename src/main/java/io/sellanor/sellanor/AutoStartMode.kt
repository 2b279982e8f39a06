/*
 * Auto-start choices, serialized as "last" or "best", each with a display label.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AutoStartMode(val label: String) {
  @SerialName("last")
  LAST_CONNECTED("Last connected"),

  @SerialName("best")
  BEST_AVAILABLE("Best available")
}
