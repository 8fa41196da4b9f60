/*
 * Converts a ProjectInfo to and from a JSON object. readValue and writeValue are inverse
 * key-by-key mappings, so a change to one must be matched in the other. Orientation and quality
 * are stored as fixed lowercase strings. The streaming target is a nested object whose "type"
 * string picks the StreamingTarget subtype and so decides which other keys appear. Layers and
 * sources are arrays. Transition names go through the shared TransitionAdapter.typeMapper.
 * Required keys are read with get or getLong; optional ones use opt calls that fall back to
 * defaults here.
 */
package domain.cache.db.json

import domain.model.LayerInfo
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import domain.model.Transition
import framework.backend.parse.BaseTypeAdapter
import framework.backend.parse.GsonContext
import framework.backend.parse.JsonReadContext
import framework.backend.parse.JsonWriteContext
import reflect.TypeRef

class ProjectInfoAdapter(context: GsonContext) : BaseTypeAdapter<ProjectInfo>(context, TypeRef(ProjectInfo::class.java)) {

    /**
     * Builds the project in one constructor call. Any orientation, quality or target type string
     * other than the listed ones is passed to invalidType with its key name, rather than being
     * mapped to a default.
     */
    override fun readValue(reader: JsonReadContext): ProjectInfo {
        // Defaults for absent keys work as follows. For local_record, false or missing gives null
        // and true gives StreamingTarget.LocalRecord. remote_record and is_demo_project fall back
        // to false, and external_latency falls back to 1. A missing video_transition becomes "",
        // which fromTypeName maps to null. A name that maps to an exit type is also turned into
        // null by the as? cast, so only enter types come back from storage.
        return ProjectInfo(
                id = reader.get("id"),
                name = reader.get("name"),
                orientation = when (reader.get("orientation")) {
                    "landscape" -> ProjectInfo.Orientation.Landscape
                    "portrait" -> ProjectInfo.Orientation.Portrait
                    else -> reader.invalidType("orientation")
                },
                quality = when (reader.get("quality")) {
                    "low" -> ProjectInfo.Quality.Low
                    "medium" -> ProjectInfo.Quality.Medium
                    "high" -> ProjectInfo.Quality.High
                    else -> reader.invalidType("quality")
                },
                target = reader.getNested("target").let { targetReader ->
                    when (targetReader.get("type")) {
                        "ah_cdn" -> StreamingTarget.AhCdn(
                                rtmpUrl = targetReader.get("rtmp_url"),
                                streamKey = targetReader.optString("stream_key", false),
                                username = targetReader.optString("stream_username", false),
                                password = targetReader.optString("stream_password", false)
                        )
                        "wowza_cloud" -> StreamingTarget.WowzaCloud(
                                rtmpUrl = targetReader.get("rtmp_url"),
                                streamKey = targetReader.optString("stream_key", false),
                                username = targetReader.optString("stream_username", false),
                                password = targetReader.optString("stream_password", false)
                        )
                        "custom" -> StreamingTarget.Custom(
                                rtmpUrl = targetReader.get("rtmp_url"),
                                streamKey = targetReader.optString("stream_key", false),
                                username = targetReader.optString("stream_username", false),
                                password = targetReader.optString("stream_password", false)
                        )
                        "youtube" -> StreamingTarget.YouTube(
                                streamKey = targetReader.get("stream_key")
                        )
                        "facebook" -> {
                            // post_target and post_privacy are parsed with valueOf on the stored
                            // text, which writeValue produced with toString, so both sides must
                            // keep the same spelling. A missing key gives null without calling
                            // valueOf.
                            val target = targetReader.optString("post_target", false)?.let { StreamingTarget.Facebook.PostTarget.valueOf(it) }
                            val title = targetReader.optString("post_title", false)
                            val content = targetReader.optString("post_content", false)
                            val privacy = targetReader.optString("post_privacy", false)?.let { StreamingTarget.Facebook.PostPrivacy.valueOf(it) }
                            val targetToken = targetReader.optString("target_token", false)
                            val pageToken = targetReader.optString("page_access_token", false)
                            // Arguments are positional here, in the order target, title, content,
                            // privacy, then the two tokens. Title, content and both tokens are all
                            // nullable strings, so swapping any of them would still compile.
                            StreamingTarget.Facebook(target, title, content, privacy, targetToken, pageToken)
                        }
                        "disabled" -> StreamingTarget.Disabled(null)
                        else -> targetReader.invalidType("type")
                    }
                },
                localRecord = reader.optBoolean("local_record")?.let { field ->
                    if (field) StreamingTarget.LocalRecord else null
                },
                remoteRecord = reader.optBoolean("remote_record") ?: false,
                externalLatency = reader.optInt("external_latency", false) ?: 1,
                createdAt = reader.getLong("created_at"),
                lastAired = reader.optLong("last_aired", false),
                lastOpened = reader.optLong("last_opened", false),
                videoTransition = TransitionAdapter.typeMapper.fromTypeName(reader.optString("video_transition", false) ?: "") as? Transition.TransitionType.EnterType,
                isDemoProject = reader.optBoolean("is_demo_project") ?: false,
                layers = reader.getList("layers", LayerInfo::class.java),
                sources = reader.getList("sources", SourceInfo::class.java)
        )
    }

    /**
     * Writes keys in a fixed order that mirrors readValue. Each when has one branch per
     * orientation, quality and target case. Adding a case means adding a branch here and the
     * matching string in readValue, so that the value reads back.
     */
    override fun writeValue(writer: JsonWriteContext, value: ProjectInfo) {
        with (writer) {
            string("id", value.id)
            string("name", value.name)
            string("orientation", when (value.orientation) {
                ProjectInfo.Orientation.Landscape -> "landscape"
                ProjectInfo.Orientation.Portrait -> "portrait"
            })
            string("quality", when (value.quality) {
                ProjectInfo.Quality.Low -> "low"
                ProjectInfo.Quality.Medium -> "medium"
                ProjectInfo.Quality.High -> "high"
            })
            // Nested object whose type key readValue reads back using the same strings. The three
            // RTMP-based targets write the same four extra keys and differ only in their type
            // string.
            obj("target") {
                when (val target = value.target) {
                    is StreamingTarget.AhCdn -> {
                        string("type", "ah_cdn")
                        string("rtmp_url", target.rtmpUrl)
                        string("stream_key", target.streamKey)
                        string("stream_username", target.username)
                        string("stream_password", target.password)
                    }
                    is StreamingTarget.WowzaCloud -> {
                        string("type", "wowza_cloud")
                        string("rtmp_url", target.rtmpUrl)
                        string("stream_key", target.streamKey)
                        string("stream_username", target.username)
                        string("stream_password", target.password)
                    }
                    is StreamingTarget.Custom -> {
                        string("type", "custom")
                        string("rtmp_url", target.rtmpUrl)
                        string("stream_key", target.streamKey)
                        string("stream_username", target.username)
                        string("stream_password", target.password)
                    }
                    is StreamingTarget.YouTube -> {
                        string("type", "youtube")
                        string("stream_key", target.streamKey)
                    }
                    is StreamingTarget.Facebook -> {
                        string("type", "facebook")
                        string("post_title", target.postTitle)
                        string("post_content", target.postContent)
                        // This toString output is exactly the text that readValue later passes to
                        // valueOf.
                        string("post_target", target.postTarget?.toString())
                        string("post_privacy", target.postPrivacy?.toString())
                        string("target_token", target.targetToken)
                        string("page_access_token", target.pageAccessToken)
                    }
                    is StreamingTarget.Disabled -> {
                        // Only the type key is written, and readValue always rebuilds this case as
                        // Disabled(null).
                        string("type", "disabled")
                    }
                }
            }
            // Only the presence of the LocalRecord object is stored, not the object itself.
            // readValue turns true back into StreamingTarget.LocalRecord.
            bool("local_record", value.localRecord != null)
            bool("remote_record", value.remoteRecord)
            number("external_latency", value.externalLatency)
            number("created_at", value.createdAt)
            // lastAired and lastOpened are read back with optLong, so an object that lacks these
            // keys still loads, with null values.
            number("last_aired", value.lastAired)
            number("last_opened", value.lastOpened)
            // A null transition makes toTypeName return null, so it is written as "". readValue
            // maps that back to null through fromTypeName.
            string("video_transition", TransitionAdapter.typeMapper.toTypeName(value.videoTransition) ?: "")
            bool("is_demo_project", value.isDemoProject)
            // A new element adapter is created for each element and called directly. readValue, by
            // contrast, reads these arrays through getList with the element class.
            array("layers", value.layers) { LayerInfoAdapter(context).writeValue(this, it) }
            array("sources", value.sources) { SourceInfoAdapter(context).writeValue(this, it) }
        }
    }
}
