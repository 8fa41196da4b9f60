package app.screen.projects.info

/**
 * Runnable that pushes a fixed error snippet into the page in place of the news.
 */
internal class NewsErrorTask(private val fragment: InfoPageFragment) : Runnable {
    override fun run() {
        fragment.pushNews("<div class=\"error\">Failed to load News</div>")
    }
}
