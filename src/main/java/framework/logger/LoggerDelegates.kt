package framework.logger

import org.koin.core.context.GlobalContext

/** A logger tagged with the receiver's class, made on first use from the app's logger factory. */
fun Any.logger(): Lazy<Logger> = lazy { GlobalContext.get().get<LoggerFactory>().createLogger(javaClass) }
