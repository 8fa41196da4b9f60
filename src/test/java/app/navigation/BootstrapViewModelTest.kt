/*
 * Tests which first screen BootstrapViewModel picks at start, using a real Room database and the
 * app's own preferences under Robolectric. Each case writes the first and last start times and the
 * last project id into the preferences. It then builds a fresh view model over the shared
 * ProjectDataSource, asks it to navigate, and pumps the main looper until a navigation event
 * appears. In these cases, equal first and last start times mean a first start, which creates and
 * opens the demo project. Later starts open the stored last project if it still exists, and
 * otherwise the project list.
 */
package app.navigation

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.screen.NavigationTarget
import com.google.gson.Gson
import domain.cache.db.json.JsonAdapterFactory
import domain.cache.db.model.AppDatabase
import domain.cache.db.model.LayerJsonConverter
import domain.cache.db.model.ProjectDataSource
import domain.cache.db.model.ProjectJsonConverter
import domain.cache.db.model.SourceJsonConverter
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl
import framework.logger.Logger
import kotlinx.coroutines.runBlocking
import notifications.NotificationChannelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import utils.UserPreferences
import java.lang.reflect.Proxy

/** The first-screen choice of a start (BootstrapViewModel), on the app's own database and preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootstrapViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A Logger made as a dynamic proxy: every call on it returns null and does nothing.
     */
    private val logger = Proxy.newProxyInstance(Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, _, _ -> null } as Logger
    private val gson = Gson().newBuilder().registerTypeAdapterFactory(JsonAdapterFactory(logger)).create()
    /**
     * The database file is named after the package with dots turned into underscores, so "a.b"
     * becomes "a_b". The type converters share the gson that carries JsonAdapterFactory, and
     * applyLayerAndSourceMigration runs once on the built database.
     */
    private val db = Room.databaseBuilder(context, AppDatabase::class.java, context.packageName.replace(".", "_"))
        .addTypeConverter(LayerJsonConverter(gson, logger))
        .addTypeConverter(ProjectJsonConverter(gson, logger))
        .addTypeConverter(SourceJsonConverter(gson, logger))
        .build().also { it.applyLayerAndSourceMigration() }
    private val projects = ProjectDataSource(db.projectDao())
    private val settings = UserPreferences(context)

    private fun firstScreen(firstStartAt: Long, lastStartAt: Long, lastProjectId: String?): NavigationTarget {
        // commit() writes synchronously, so the view model built next reads these values. A null
        // project id passed to putString removes the key.
        settings.prefs.edit().putLong("firstAppStartAt", firstStartAt).putLong("lastAppStartAt", lastStartAt)
            .putString("lastActiveProjectId", lastProjectId).commit()
        val viewModel = BootstrapViewModel(projects, GenerateDemoProjectsUseCaseImpl(context, projects), NotificationChannelManager(context, logger), settings)
        viewModel.navigateToFirstScreen()
        // The choice arrives asynchronously, so this polls for up to 5 s and idles the main looper
        // every 10 ms; the !! below fails the test if no event came.
        val deadline = System.currentTimeMillis() + 5_000
        while (viewModel.navigationEvents.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return viewModel.navigationEvents.value!!
    }

    /**
     * Saves a minimal portrait project whose id is also its name; runBlocking waits for the
     * suspend save to finish.
     */
    private fun store(id: String) = runBlocking {
        projects.saveProject(ProjectInfo(id, id, ProjectInfo.Orientation.Portrait, ProjectInfo.Quality.Low,
            StreamingTarget.Disabled(null), null, false, 0, 1L))
    }

    @Test
    fun laterStartsOpenTheLastProjectOrElseTheProjectList() {
        store("p1")
        store("p2")
        // Starts 1 and 2 differ, so this is not a first start. No last id, and an id with no
        // stored project ("deleted"), both give the project list.
        assertEquals(NavigationTarget.Projects, firstScreen(1L, 2L, null))
        assertEquals(NavigationTarget.Projects, firstScreen(1L, 2L, "deleted"))
        // A stored last id opens Main on that project with its saved orientation.
        val main = firstScreen(1L, 2L, "p2") as NavigationTarget.Master.Main
        assertEquals("p2" to ProjectInfo.Orientation.Portrait, main.projectId to main.orientation)
    }

    @Test
    fun firstStartCreatesTheDemoProjectAndOpensIt() {
        // Equal times 7 and 7 make a first start: the demo project "project-quickstart" is opened,
        // and the line after checks it was stored with isDemoProject set.
        val main = firstScreen(7L, 7L, null) as NavigationTarget.Master.Main
        assertEquals("project-quickstart", main.projectId)
        assertTrue(runBlocking { projects.getAllProjects() }.any { it.id == "project-quickstart" && it.isDemoProject })
    }
}
