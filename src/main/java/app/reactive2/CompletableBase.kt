/*
 * Base for completable sources: subscribe rejects a null emitter, delegates to subscribeActual,
 * and lets only NullPointerException escape.
 */
package app.reactive2

import java.util.Objects
import kotlin.jvm.internal.r_2
import plugins.ErrorHandler

public abstract class CompletableBase : CompletableSource {

    abstract fun subscribeActual(s: CompletableEmitter)

    final override fun subscribe(s: CompletableEmitter) {
        Objects.requireNonNull(s, "s is null")
        try {
            subscribeActual(s)
        } catch (npe: NullPointerException) {
            throw npe
        } catch (ex: Throwable) {
            r_2.y(ex)
            ErrorHandler.onError(ex)
            val npe = NullPointerException("Actually not, but can't pass out an exception otherwise...")
            npe.initCause(ex)
            throw npe
        }
    }
}
