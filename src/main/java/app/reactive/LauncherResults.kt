package app.reactive

/**
 * The results of a launcher, as the presenters observe them next to its launch (an
 * ActivityResultAdapter holds its own result event, which takes precedence).
 */
val <I, O> Launcher<I, O>.resultEvent: EnablementTarget<O> get() = this
