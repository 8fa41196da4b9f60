package framework.logger

object LogDispatcher {
    /**
     * Sinks are called in insertion order; the list is not synchronized.
     */
    val sinks: MutableList<LogSink> = mutableListOf()

    /** The dispatcher itself, for callers that reach it as LogDispatcher.instance. */
    val instance: LogDispatcher get() = this

    fun add(sink: LogSink) {
        sinks.add(sink)
    }


    fun dispatch(tag: String, message: String, tags: Map<*, *>?, highlighted: Boolean) {
        // An exception from one sink stops the later sinks from receiving the line.
        sinks.forEach { sink -> sink.handle(tag, message, tags, highlighted) }
    }

    /**
     * Defines that a class can write a log line.
     */
    interface LogSink {
        /**
         * Writes a log line to a sink.
         *
         * @param tag     Logger tag
         * @param message Message to write
         * @param tags    Tags to include in context
         */
        fun handle(tag: String, message: String, tags: Map<*, *>?, highlighted: Boolean)
    }
}
