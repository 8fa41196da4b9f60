/*
 * Base for maybe sources: subscribe rejects a null observer and calls subscribeActual. It rethrows
 * NullPointerException unchanged and reports any other failure to ErrorHandler before wrapping it
 * as an NPE cause.
 */
package app.reactive2

import java.util.Objects
import kotlin.jvm.internal.r_2
import plugins.ErrorHandler

public abstract class MaybeBase<T> : MaybeSource<T> {

    abstract fun subscribeActual(observer: ValueEmitter<in T>)

    final override fun subscribe(observer: ValueEmitter<in T>) {
        Objects.requireNonNull(observer, "observer is null")
        try {
            subscribeActual(observer)
        } catch (npe: NullPointerException) {
            throw npe
        } catch (ex: Throwable) {
            r_2.y(ex)
            ErrorHandler.onError(ex)
            val npe = NullPointerException("Actually not, but can't throw other exceptions due to RS")
            npe.initCause(ex)
            throw npe
        }
    }
}
