package app.screen.projects.info

/**
 * Runnable that passes loaded news text to the fragment's pushNews.
 */
internal class NewsContentTask(private val fragment: InfoPageFragment, private val text: String) : Runnable {
    override fun run() {
        fragment.pushNews(text)
    }
}
