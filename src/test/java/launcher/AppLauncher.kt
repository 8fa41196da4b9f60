package launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.navigation.BootstrapActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The host's part of a start, as a user launches the app: Robolectric builds the application and
 * BootstrapActivity with ACTION_MAIN, follows each activity that is started, then prints the activity
 * it lands on and the texts on screen and saves a screenshot (target/launch.png).
 * Not part of the test run: `mvn -B test -Plaunch` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        app.screen.master.HostCamera.install()
        // Frames run as the host's clock advances, so endless animations (progress spinners) let the looper idle.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        var activity: Activity = Robolectric.buildActivity(
            BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup().get()
        settle(activity)
        while (true) {
            // Takes and removes the next started intent. Intents with no component, such as
            // implicit ones, end the walk.
            val next = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } ?: break
            println("started: ${next.component?.className}")
            @Suppress("UNCHECKED_CAST")
            val type = try { Class.forName(next.component!!.className) as Class<Activity> } catch (e: ClassNotFoundException) {
                println("not in the build (README): ${next.component?.className}"); break
            }
            activity = Robolectric.buildActivity(type, next).setup().get()
            settle(activity)
        }
        println("landed on: ${activity.javaClass.name}")
        val root = activity.window.decorView
        texts(root).forEach { println("text: $it") }
        try {
            // createBitmap throws on zero width or height, which a view that was never laid out
            // has.
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            File("target").mkdirs()
            File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/launch.png")
        } catch (e: Throwable) {
            println("no screenshot ($e); view tree:")
            tree(root, "")
        }
    }

    /** Runs the main looper until the activity starts another one or finishes, or 10 s pass (work on other threads posts back). */
    private fun settle(activity: Activity) {
        val end = System.currentTimeMillis() + 10_000
        do {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            // peek leaves the intent in place for the loop in launch to take.
            if (shadowOf(activity).peekNextStartedActivity()?.component != null || activity.isFinishing) return
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun texts(view: View): List<String> = when {
        // Both INVISIBLE and GONE views are skipped along with everything under them.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tree(view: View, indent: String) {
        // Resource names are looked up only for views that have an id. NO_ID would make the lookup
        // throw.
        println("$indent${view.javaClass.simpleName} ${if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""}")
        if (view is ViewGroup) (0 until view.childCount).forEach { tree(view.getChildAt(it), "$indent  ") }
    }
}
