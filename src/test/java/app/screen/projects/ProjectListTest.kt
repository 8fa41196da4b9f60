package app.screen.projects

import android.app.Application
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.recngo.release.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProjectListTest : ProjectsScreenTestBase() {

    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.name)!!.text.toString() }

    @Test
    fun listsTheStoredProjectsNewestAiredFirst() {
        store(project("a", "Aired first", 1_000), project("b", "Aired last", 3_000), project("c", "Aired second", 2_000))
        val list = launchProjects().get().findViewById<RecyclerView>(R.id.list)!!
        waitUntil("three rows") { list.childCount == 3 }
        assertEquals(listOf("Aired last", "Aired second", "Aired first"), list.names())
    }
}
