package framework.viewmodel.adapter.text

import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TextActionAdapterTest {

    @Test
    fun clicksWithinASecondOfTheLastOneAreDropped() {
        val textView = TextView(ApplicationProvider.getApplicationContext())
        val adapter = TextActionAdapter(textView)
        var clicks = 0
        adapter.observe { clicks++ }
        val looper = shadowOf(Looper.getMainLooper())

        // Moves the host clock on 2 s before the first click, so it lies well past the clock's
        // start.
        looper.idleFor(Duration.ofSeconds(2))
        textView.performClick()
        // Dropped: same instant as the click before it.
        textView.performClick()
        // Just over one second since the last counted click, so the next click counts, for 2 in
        // all.
        looper.idleFor(Duration.ofMillis(1001))
        textView.performClick()

        assertEquals(2, clicks)
    }
}
