/*
 * Stores each SourceInfo case as a flat JSON object with id, name and a type string that selects
 * the case on read. Only the video and image cases carry a uri key, and it is required when
 * reading them.
 */
package domain.cache.db.json

import domain.model.SourceInfo
import framework.backend.parse.BaseTypeAdapter
import framework.backend.parse.GsonContext
import framework.backend.parse.JsonReadContext
import framework.backend.parse.JsonWriteContext
import reflect.TypeRef

class SourceInfoAdapter(context: GsonContext) : BaseTypeAdapter<SourceInfo>(context, TypeRef(SourceInfo::class.java)) {

    /**
     * The stored type strings differ from the class names: "video" and "image" map to LocalVideo
     * and LocalImage. Any other string goes to invalidType.
     */
    override fun readValue(reader: JsonReadContext): SourceInfo {
        return when (reader.get("type")) {
            "local_camera" -> SourceInfo.LocalCamera(reader.get("id"), reader.get("name"))
            "remote_camera" -> SourceInfo.RemoteCamera(reader.get("id"), reader.get("name"))
            "video" -> SourceInfo.LocalVideo(reader.get("id"), reader.get("name"), reader.get("uri"))
            "image" -> SourceInfo.LocalImage(reader.get("id"), reader.get("name"), reader.get("uri"))
            else -> reader.invalidType("type")
        }
    }

    override fun writeValue(json: JsonWriteContext, value: SourceInfo) {
        with (json) {
            string("id", value.id)
            string("name", value.name)
            // A value that matches only the CameraInfo branch throws IllegalStateException. By
            // then, id and name have already been written to json.
            when (value) {
                is SourceInfo.LocalCamera -> {
                    string("type", "local_camera")
                }
                is SourceInfo.RemoteCamera -> {
                    string("type", "remote_camera")
                }
                is SourceInfo.LocalVideo -> {
                    string("type", "video")
                    string("uri", value.uri)
                }
                is SourceInfo.LocalImage -> {
                    string("type", "image")
                    string("uri", value.uri)
                }
                is SourceInfo.CameraInfo -> throw IllegalStateException()
            }
        }
    }
}
