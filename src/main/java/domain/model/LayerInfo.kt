/*
 * Describes a layer by id and name, with flags, optional enter and exit transitions and an item
 * list.
 */
package domain.model

import java.io.Serializable

data class LayerInfo(
  val id: String,
  val name: String,
  val isEnabled: Boolean = true,
  val isLocked: Boolean = false,
  val enter: Transition.Enter? = null,
  val exit: Transition.Exit? = null,
  val items: List<LayerItemInfo> = emptyList()
) : Serializable
