/*
 * Checks two behaviours of ProjectInfo: the stream size, frame rate and bitrate it derives from
 * its quality and orientation, and the order ProjectInfoComparator gives a project list by
 * last-aired time.
 */
package domain.model

import app.screen.projects.projects.manager.ProjectInfoComparator
import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectInfoTest {

    /**
     * Builds a project that differs only in quality, orientation and last-aired time, passing the
     * id in both of the first two places and fixed values elsewhere.
     */
    private fun project(id: String, quality: ProjectInfo.Quality, orientation: ProjectInfo.Orientation, lastAired: Long?) =
        ProjectInfo(id, id, orientation, quality, StreamingTarget.Disabled(null), null, false, 0, 0L, lastAired)

    @Test
    fun streamParametersFollowQualityAndOrientation() {
        val low = project("low", ProjectInfo.Quality.Low, ProjectInfo.Orientation.Landscape, null)
        // Low quality in landscape is expected to give 720 by 405 at 25 fps and 1,536,000; High in
        // portrait gives 1080 wide by 1920 tall.
        assertEquals(listOf(720, 405, 25, 1_536_000), listOf(low.videoWidth, low.videoHeight, low.fps, low.videoBitrate))
        val high = project("high", ProjectInfo.Quality.High, ProjectInfo.Orientation.Portrait, null)
        assertEquals(listOf(1080, 1920, 30, 4_096_000), listOf(high.videoWidth, high.videoHeight, high.fps, high.videoBitrate))
    }

    @Test
    fun projectListSortsNewestAiredFirstAndNeverAiredLast() {
        val never = project("never", ProjectInfo.Quality.Medium, ProjectInfo.Orientation.Landscape, null)
        val old = project("old", ProjectInfo.Quality.Medium, ProjectInfo.Orientation.Landscape, 1L)
        val new = project("new", ProjectInfo.Quality.Medium, ProjectInfo.Orientation.Landscape, 5L)
        // The input lists the never-aired project first, so a passing sort must move it to the
        // end.
        val sorted = listOf(never, old, new).sortedWith(ProjectInfoComparator<Unit>())
        assertEquals(listOf("new", "old", "never"), sorted.map { it.id })
    }
}
