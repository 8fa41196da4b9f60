/*
 * Links nodes that share a key into a chain toward the nearest ancestor providing the same key,
 * and tests values against predicates along that chain. Each node provides itself as the value for
 * its key. onLocalsUpdated must run before the match methods can see the parent.
 */
package framework.modifier

import modifierlocal.LocalConsumer
import modifierlocal.LocalKey
import modifierlocal.LocalProvider
import modifierlocal.LocalReadScope

internal class LocalModifierNode<T : ModifierLocalValue>(
        private val predicate: (ModifierLocalValue.() -> Boolean)?,
        override val key: LocalKey<LocalModifierNode<T>>) : LocalConsumer, LocalProvider<LocalModifierNode<T>> {
    private var parent: LocalModifierNode<T>? = null
    private val fallbackPredicate: (ModifierLocalValue.() -> Boolean)? = null

    override val value = this

    override fun onLocalsUpdated(scope: LocalReadScope) {
        // Reads the nearest ancestor providing this key; at the root this is null, which ends the
        // chain.
        parent = scope.read(key)
    }

    /**
     * True if this node's predicate or any ancestor's predicate accepts the value. A null
     * predicate counts as no match.
     */
    fun matchesSelfOrParents(value: T): Boolean {
        return predicate?.invoke(value) == true || (parent?.matchesSelfOrParents(value) ?: false)
    }

    fun matchesSelfOrChildren(value: T): Boolean {
        // Checks the ancestor chain, then this node's predicate, then fallbackPredicate. A null result counts as false.
        return (parent?.matchesSelfOrChildren(value) == true) || (predicate?.invoke(value) == true) ||
            (fallbackPredicate?.invoke(value) ?: false)
    }
}
