/*
 * Provides a lazily resolved, class-tagged logger from the global Koin container.
 */
package app.navigation

import framework.logger.Logger
import framework.logger.LoggerFactory
import org.koin.core.context.GlobalContext

inline fun <reified T : Any> logger(): Lazy<Logger> = lazy {
    GlobalContext.get().get<LoggerFactory>().createLogger(T::class.java)
}
