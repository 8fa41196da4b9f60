/*
 * Converts LayerInfo to and from JSON through the BaseTypeAdapter read and write contexts. Reading
 * maps JSON keys to constructor arguments. Writing uses the same keys and hands transitions to
 * TransitionAdapter and items to LayerItemInfoAdapter, each built on this adapter's GsonContext.
 */
package domain.cache.db.json

import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.Transition

import framework.backend.parse.BaseTypeAdapter
import framework.backend.parse.GsonContext
import framework.backend.parse.JsonReadContext
import framework.backend.parse.JsonWriteContext

import reflect.TypeRef

class LayerInfoAdapter(context: GsonContext) : BaseTypeAdapter<LayerInfo>(context, TypeRef(LayerInfo::class.java)) {

    /**
     * Missing enabled or locked flags read as false. A transition whose decoded subtype is not
     * Enter, or not Exit, becomes null through the safe cast.
     */
    override fun readValue(context: JsonReadContext) = LayerInfo(
        id = context.getString("id"),
        name = context.getString("name"),
        isEnabled = context.optBoolean("enabled") ?: false,
        isLocked = context.optBoolean("locked") ?: false,
        enter = context.getObject("enter_transition", TypeRef(Transition::class.java)) as? Transition.Enter,
        exit = context.getObject("exit_transition", TypeRef(Transition::class.java)) as? Transition.Exit,
        items = context.getList("items", LayerItemInfo::class.java)
    )

    private fun LayerInfo.writeLayerInfo(context: JsonWriteContext) {
        context.string("id", id)
        context.string("name", name)
        context.bool("enabled", isEnabled)
        context.bool("locked", isLocked)
        // Transitions are written only when present; a null enter or exit produces no key.
        enter?.let { enter ->
            context.obj("enter_transition") {
                TransitionAdapter(this@LayerInfoAdapter.context).writeValue(this, enter)
            }
        }
        exit?.let { exit ->
            context.obj("exit_transition") {
                TransitionAdapter(this@LayerInfoAdapter.context).writeValue(this, exit)
            }
        }
        // A new LayerItemInfoAdapter is built for each element written to the items array.
        context.array("items", items, {
            LayerItemInfoAdapter(this@LayerInfoAdapter.context)
                .writeValue(this, it)
        })
    }

    override fun writeValue(json: JsonWriteContext, value: LayerInfo) {
        value.writeLayerInfo(json)
    }

}
