/*
 * Seeds a single built-in demo project the first time it is needed. createNewDemoProject() looks
 * up the fixed id "project-quickstart" and returns null if that project exists. Otherwise it
 * builds a project matching the current screen orientation and saves it. The project has one layer
 * of two text items and two rectangles, plus two sources: the local camera and a video bundled as
 * a raw resource. The returned string is "landscape" or "portrait", chosen from the saved
 * project's orientation. The lookup and save go through projectDataSource, and so does the
 * suspension.
 */
package domain.streaming.demoprojects

import android.content.Context
import com.recngo.release.R
import domain.cache.db.model.ProjectDataSource
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import domain.model.Transition
import domain.networking.RemoteLatency
import utils.isLandscape

class GenerateDemoProjectsUseCaseImpl(
    private val context: Context,
    private val projectDataSource: ProjectDataSource
){
    /**
     * Returns null when the demo project already exists, so the caller sees a key only on the call
     * that created it.
     */
    suspend fun createNewDemoProject(): String? {
        // Must equal projectId in buildDemoProject(), or the existence check would never find the
        // saved project.
        val demoProjectId = "project-quickstart"
        val preloadLandscape = "landscape"
        val preloadPortrait = "portrait"

        val existingProject = projectDataSource.getProject(demoProjectId)

        if (existingProject != null) {
            return null
        }
        // Orientation comes from the current configuration, so the same device can seed either
        // layout depending on how it is held.
        val isLandscape = context.resources.configuration.isLandscape()
        val project = if (isLandscape) {
            buildDemoProject(ProjectInfo.Orientation.Landscape)
        } else {
            buildDemoProject(ProjectInfo.Orientation.Portrait)
        }
        projectDataSource.saveProject(project)

        // The key follows the saved project's orientation rather than the isLandscape flag; both
        // give the same answer here.
        return if (project.orientation == ProjectInfo.Orientation.Landscape) preloadLandscape else preloadPortrait
    }

    private fun buildDemoProject(
        orientation: ProjectInfo.Orientation
    ): ProjectInfo {
        // One timestamp is shared by createdAt and lastOpened, so the two are equal.
        val timestamp = System.currentTimeMillis()
        val projectId = "project-quickstart"
        // An android.resource URI built from the package name and the raw resource id of the
        // bundled video.
        val videoUri = "android.resource://${context.packageName}/${R.raw.videoplayback}"
        // Fill for the first rectangle; the other colours give channels on a 0–255 scale divided
        // by 255, so 225 / 255f is about 0.882.
        val rectColor = LayerItemInfo.LayerColor(
            0.07f,
            0.07f,
            0.07f,
            1f
        )



        // Both transitions use the same duration value, 1500.
        val enterTransition = Transition.Enter(Transition.TransitionType.FadeIn, 1500)
        val exitTransition = Transition.Exit(Transition.TransitionType.FadeOut, 1500)

        // Four items in fixed order: a name text, a rectangle, a title text and a second
        // rectangle. Each has one Position for portrait and another for landscape. Within an
        // orientation, the two text items share their first, third and fourth Position values and
        // differ only in the second, and both rectangles have a first value of 0.0.
        val layerItems = listOf(
            LayerItemInfo.LayerItemText(
                id = "li11",
                name = "name",
                position = if (orientation == ProjectInfo.Orientation.Portrait) LayerItemInfo.Position(
                    0.1196581196581196580f, 0.7403846153846154f, 0.48433048f, 0.048076923076923076923076923076923f
                ) else LayerItemInfo.Position(
                    0.067307695f, 0.74643874f, 0.2724359f, 0.085470085470085470085470085470085f
                ),
                LayerItemInfo.LayerText(
                    text = "Edit layer to add name",
                    color = LayerItemInfo.LayerColor(
                        225 / 255f,
                        225 / 255f,
                        225 / 255f,
                        1f
                    ),
                    fontSize = 39,
                    fontName = "serif",
                    align = LayerItemInfo.LayerTextAlign.LEFT
                )
            ),
            LayerItemInfo.LayerItemRect(
                id = "li12",
                name = "rect",
                position = if (orientation == ProjectInfo.Orientation.Portrait) LayerItemInfo.Position(
                    0.0f, 0.7291666666666666666666666666667f, 0.77207977f, 0.057692307692307692307692307692308f
                ) else LayerItemInfo.Position(
                    0.0f, 0.72649574f, 0.43429488f, 0.102564103f
                ),
                rectColor
            ),
            LayerItemInfo.LayerItemText(
                id = "li13",
                name = "title",
                position = if (orientation == ProjectInfo.Orientation.Portrait) LayerItemInfo.Position(
                    0.1196581196581196580f, 0.7932692f, 0.48433048f, 0.048076923076923076923076923076923f
                ) else LayerItemInfo.Position(
                    0.067307695f, 0.8433049f, 0.2724359f, 0.085470085470085470085470085470085f
                ),
                LayerItemInfo.LayerText(
                    text = "Edit layer to add title",
                    color = LayerItemInfo.LayerColor(
                        225 / 255f,
                        225 / 255f,
                        225 / 255f,
                        1f
                    ),
                    fontSize = 32,
                    fontName = "serif",
                    align = LayerItemInfo.LayerTextAlign.LEFT
                )
            ),
            LayerItemInfo.LayerItemRect(
                id = "li14",
                name = "rect",
                position = if (orientation == ProjectInfo.Orientation.Portrait) LayerItemInfo.Position(
                    0.0f, 0.7852564f, 0.5868946f, 0.043269230769230769230769230769231f
                ) else LayerItemInfo.Position(
                    0.0f, 0.82905984f, 0.33653846f, 0.076923076923076923076923076923077f
                ),
                LayerItemInfo.LayerColor(
                    11 / 255f,
                    100 / 255f,
                    132 / 255f,
                    1f
                )
            )


        )



        // A single layer carries all four items along with the enter and exit transitions.
        val baseLayer = LayerInfo(
            "l1",
            "Demo layer",
            true,
            false,
            enterTransition,
            exitTransition,
            layerItems
        )
        // The two source ids each call System.currentTimeMillis() again, so they can differ from
        // timestamp by a few milliseconds. The Facebook target is built with all six arguments
        // null.
        return ProjectInfo(
            id = projectId,
            name = "DEMO project",
            orientation = orientation,
            quality = ProjectInfo.Quality.Medium,
            target = StreamingTarget.Facebook(null, null, null, null, null, null),
            localRecord = StreamingTarget.LocalRecord,
            remoteRecord = false,
            externalLatency = RemoteLatency.LOW.value,
            createdAt = timestamp,
            lastOpened = timestamp,
            isDemoProject = true,
            layers = listOf(baseLayer),
            sources = listOf(
                SourceInfo.LocalCamera(
                    id = "local-camera-${System.currentTimeMillis()}",
                    name = "${context.getString(R.string.source_selector_local_camera)}"
                ),
                SourceInfo.LocalVideo(
                    id = "demo-video-${System.currentTimeMillis()}",
                    name = "Demo video",
                    uri = videoUri
                )
            ),
        )
    }


}
