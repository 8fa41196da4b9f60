/*
 * Picks a Gson type adapter for the layer and project model classes. Each create call wraps the
 * Gson instance and logger in a GsonContext and builds the matching adapter on it, or returns null
 * so Gson uses its own handling for the type.
 */
package domain.cache.db.json

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory

import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.Transition

import framework.backend.parse.GsonContext
import framework.logger.Logger

import reflect.TypeRef

class JsonAdapterFactory(val loggerOld: Logger) : TypeAdapterFactory {

    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeRef<T>): TypeAdapter<T>? {
        // A fresh context is made on each call and handed to whichever adapter gets built.
        val ctx = GsonContext(gson, loggerOld)
        return when  {

            type.rawType == ProjectInfo::class.java ->
                ProjectInfoAdapter(ctx)
            type.rawType == LayerInfo::class.java ->
                LayerInfoAdapter(ctx)
            type.rawType == LayerItemInfo::class.java ->
                LayerItemInfoAdapter(ctx)
            type.rawType == Transition::class.java ->
                TransitionAdapter(ctx)
            // The branches above need an exact class match, but any subtype of SourceInfo also
            // gets SourceInfoAdapter.
            SourceInfo::class.java.isAssignableFrom(type.rawType) ->
                SourceInfoAdapter(ctx)

            else -> {
                // Model types without an adapter are a programming error; other types fall back to Gson
                if (type.rawType.name.startsWith("app.model"))
                    throw RuntimeException("Unhandled JSON type: $type")
                else
                    null
            }

        } as TypeAdapter<T>?
    }
}
