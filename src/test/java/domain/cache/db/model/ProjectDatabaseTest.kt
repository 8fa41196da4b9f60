/*
 * Tests Room's AppDatabase through ProjectDataSource. It saves projects that cover each
 * StreamingTarget subtype, four source kinds and a layer with text, image and rect items. Those
 * projects are read back after a reopen, watched as a flow, and rebuilt from the older separate
 * layer and source tables. Every open uses the same file name and the same three JSON converters
 * over one Gson, so a reopened database sees the rows an earlier instance wrote. The migration
 * test relies on migrate = false skipping applyLayerAndSourceMigration, which leaves the legacy
 * rows in place until the next normal open.
 */
package domain.cache.db.model

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import domain.cache.db.json.JsonAdapterFactory
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import domain.model.Transition
import framework.logger.Logger
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProjectDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val logger = Proxy.newProxyInstance(Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, _, _ -> null } as Logger
    /**
     * The same Gson writes the legacy rows in the last test, so those rows are in the form the
     * converters read.
     */
    private val gson = Gson().newBuilder().registerTypeAdapterFactory(JsonAdapterFactory(logger)).create()
    /**
     * Dots become underscores, so "a.b" gives "a_b". The name is fixed, which means closing and
     * reopening reaches the same file.
     */
    private val dbName = context.packageName.replace(".", "_")

    /** As the app module builds it; [migrate] = false gives the database as an older version left it. */
    private fun openDatabase(migrate: Boolean = true): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, dbName)
            .addTypeConverter(LayerJsonConverter(gson, logger))
            .addTypeConverter(ProjectJsonConverter(gson, logger))
            .addTypeConverter(SourceJsonConverter(gson, logger))
            .build().also { if (migrate) it.applyLayerAndSourceMigration() }

    /**
     * The text item and the rect item share this colour.
     */
    private val red = LayerItemInfo.LayerColor(1f, 0f, 0f, 0.5f)
    private val layer = LayerInfo(
        "l1", "Lower third", isEnabled = false, isLocked = true,
        enter = Transition.Enter(Transition.TransitionType.SlideInFromLeft, 1500),
        exit = Transition.Exit(Transition.TransitionType.FadeOut, 1000),
        items = listOf(
            LayerItemInfo.LayerItemText("t", "title", LayerItemInfo.Position(0.1f, 0.7f, 0.5f, 0.05f),
                LayerItemInfo.LayerText("Hello", red, 24, "Roboto", LayerItemInfo.LayerTextAlign.CENTER)),
            LayerItemInfo.LayerItemImage("i", "logo", LayerItemInfo.Position(0f, 0f, 0.2f, 0.1f), 1.5f, "content://logo.png"),
            LayerItemInfo.LayerItemRect("r", "box", LayerItemInfo.Position(0.1f, 0.7f, 0.8f, 0.2f), red),
        )
    )
    private val sources = listOf(
        SourceInfo.LocalCamera("s1", "Front"),
        SourceInfo.RemoteCamera("s2", "Phone"),
        SourceInfo.LocalVideo("s3", "Clip", "content://clip.mp4"),
        SourceInfo.LocalImage("s4", "Still", "content://still.png"),
    )

    /**
     * Projects differ only in id and target, so the equality checks exercise each target's round
     * trip.
     */
    private fun project(id: String, target: StreamingTarget.RemoteTarget) = ProjectInfo(
        id, "Project $id", ProjectInfo.Orientation.Portrait, ProjectInfo.Quality.Medium, target,
        StreamingTarget.LocalRecord, true, 2, 1_700_000_000_000L, lastAired = 5L,
        videoTransition = Transition.TransitionType.FadeIn, layers = listOf(layer), sources = sources
    )

    /**
     * Emissions are received and discarded until one equals expected. A flow can repeat a list or
     * skip ahead, and after 5 s withTimeout throws.
     */
    private suspend fun <T> Channel<T>.awaitValue(expected: T) = withTimeout(5_000) {
        while (receive() != expected) Unit
    }

    @Test
    fun projectsWithEveryTargetSourceAndLayerSurviveSaveAndLoad() = runBlocking {
        val projects = listOf(
            project("youtube", StreamingTarget.YouTube("key")),
            project("facebook", StreamingTarget.Facebook(StreamingTarget.Facebook.PostTarget.Page, "Live", "Now",
                StreamingTarget.Facebook.PostPrivacy.Friends, "target-token", "page-token")),
            project("custom", StreamingTarget.Custom("rtmp://custom/live", "k", "user", "secret")),
            project("ah_cdn", StreamingTarget.AhCdn("rtmp://cdn/live", "k", null, null)),
            project("wowza", StreamingTarget.WowzaCloud("rtmp://wowza/live", null, "user", "secret")),
            project("disabled", StreamingTarget.Disabled(null)).copy(localRecord = null, videoTransition = null, lastAired = null),
        )
        val db = openDatabase()
        val source = ProjectDataSource(db.projectDao())
        projects.forEach { source.saveProject(it) }
        // Closing before the reopen shows the projects came from the stored file, not from this
        // instance.
        db.close()

        val reopened = ProjectDataSource(openDatabase().projectDao())
        // Sets are compared so the order of rows does not matter.
        assertEquals(projects.toSet(), reopened.getAllProjects().toSet())
        assertEquals(projects[1], reopened.getProject("facebook"))
        // An id that is not stored gives null, not an exception.
        assertNull(reopened.getProject("missing"))
    }

    @Test
    fun observeAllEmitsAfterUpdateAndAfterDeleteById() = runBlocking {
        val source = ProjectDataSource(openDatabase().projectDao())
        // The channel is UNLIMITED, so send never suspends the collector between emissions.
        val emitted = Channel<List<ProjectInfo>>(Channel.UNLIMITED)
        // The collector runs on IO so Room's query runs off the test thread.
        val collector = launch(Dispatchers.IO) { source.observeAll().collect { emitted.send(it) } }
        // The first emission is the empty table.
        emitted.awaitValue(emptyList())

        val original = project("p", StreamingTarget.YouTube("key"))
        source.saveProject(original)
        emitted.awaitValue(listOf(original))

        val renamed = original.copy(name = "Renamed")
        source.saveProject(renamed)
        emitted.awaitValue(listOf(renamed))

        // The delete goes straight to the dao, which must still trigger the flow.
        source.dao.deleteById(renamed.id)
        emitted.awaitValue(emptyList())
        // runBlocking waits for its children, and collect never ends by itself, so the collector
        // must be cancelled.
        collector.cancel()
    }

    @Test
    fun legacyLayerAndSourceRowsAreMergedIntoTheirProjectsAtStart() = runBlocking {
        // The project is saved without layers or sources, so any that appear later can only come
        // from the legacy rows.
        val bare = project("p", StreamingTarget.YouTube("key")).copy(layers = emptyList(), sources = emptyList())
        val old = openDatabase(migrate = false)
        ProjectDataSource(old.projectDao()).saveProject(bare)
        withContext(Dispatchers.IO) {
            val sql = old.openHelper.writableDatabase
            // Each row has the layout an older version left: id, project_id and the item's JSON.
            sql.execSQL("INSERT INTO layers (id, project_id, json) VALUES (?, ?, ?)", arrayOf(layer.id, "p", gson.toJson(layer)))
            sources.forEach { sql.execSQL("INSERT INTO sources (id, project_id, json) VALUES (?, ?, ?)", arrayOf(it.id, "p", gson.toJson(it))) }
        }
        old.close()

        val db = openDatabase()
        // Emissions before the merge lands still have empty layers, so they are skipped until one
        // has layers, for at most 5 s.
        val merged = withTimeout(5_000) { ProjectDataSource(db.projectDao()).observeProject("p").first { it.layers.isNotEmpty() } }
        assertEquals(bare.copy(layers = listOf(layer), sources = sources), merged)
        withContext(Dispatchers.IO) {
            // Both legacy queries must return no rows for "p" after the merge, so a later start
            // cannot merge the same rows twice.
            assertEquals(0, db.itemDao().getLayersForProject("p").size)
            assertEquals(0, db.layerDao().getSourcesForProject("p").size)
        }
    }
}
