/*
 * Provides observer-list event types and an observable value. Each keeps an ArrayList of
 * callbacks, and observe returns a lambda that unregisters the callback. Dispatch iterates over a
 * snapshot copy, so a callback may unsubscribe, or subscribe others, while an emit is running.
 * Value notifies only on real changes and replays a non-null current value to each new observer.
 * waitFor builds on observe to run an action once an observable reads false.
 */
package framework.datamodel.event

import app.reactive.ButtonHost
import app.reactive.EnablementTarget
import app.reactive.EventSource2
import app.reactive.Observable
import app.reactive.ObservableValue

object DataModels {
    class DoubleTypedEvent<T1, T2> : EventSource2<T1, T2> {
        private val observers: ArrayList<(T1, T2) -> Unit> = ArrayList()

        override fun observe(update: (T1, T2) -> Unit): () -> Unit {
            observers.add(update)
            // remove drops only the first equal entry, so a lambda observed twice needs two
            // unsubscribes.
            return { observers.remove(update); Unit }
        }

        override fun emit(first: T1, second: T2) {
            observers.toList().forEach { update -> update(first, second) }
        }
    }

    class Event : ButtonHost {
        val observers: ArrayList<() -> Unit> = ArrayList()

        /**
         * Registration only: Event declares no emit, and its observer list is public.
         */
        override fun observe(update: () -> Unit): () -> Unit {
            observers.add(update)
            return {
                observers.remove(update)
                Unit
            }
        }
    }

    class TypedEvent<T> : EnablementTarget<T> {
        private val observers: ArrayList<(T) -> Unit> = ArrayList()

        fun emit(value: T) {
            observers.toList().forEach { update ->
                update(value)
            }
        }

        override fun observe(update: (T) -> Unit): () -> Unit {
            observers.add(update)
            return { observers.remove(update); Unit }
        }
    }

    class Value<T : Any?>(initial: T) : ObservableValue<T> {
        // When true, new observers are also given a null value
        private val hasValue = false
        private var current: T = initial as T
        override fun getValue(): T = current
        override fun setValue(value: T) {
                // Equal values are ignored, so no observer runs. For example, setting "a" twice
                // notifies once.
                if (value != current) {
                    current = value
                    observers.toList().forEach { update ->
                        update(value)
                    }
                }
            }
        private val observers: ArrayList<(T) -> Unit> = ArrayList()

        override fun observe(update: (T) -> Unit): () -> Unit {
            observers.add(update)
            if (hasValue) {
                update(value)
            } else if (value != null) {
                update(value)
            }
            return {
                observers.remove(update)
                Unit
            }
        }
    }
}

/**
 * Runs action immediately if value is already false. Otherwise it runs action on the first false
 * emission and then unsubscribes, so action runs at most once.
 */
fun <T> Observable<T>.waitFor(action: () -> Unit) {
    if (value == false) action() else {
        var unobserve: (() -> Unit)? = null
        unobserve = observe({
            if (it == false) {
                action()
                // The callback can only see false after observe has returned, because the initial
                // check excluded false, so unobserve is already assigned here.
                unobserve?.invoke()
                unobserve = null
            }
        })
    }
}
