/*
 * Each invoke asks the Koin scope for an AnalyticsTracker with a null qualifier and null
 * parameters. Whether that yields a shared instance or a new one depends on the Koin definition.
 */
package app.screen.master.layers

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import tracking.AnalyticsTracker

/**
 * Resolves the [AnalyticsTracker] from the Koin [scope].
 */
class EditLayerButtonInject1(
    private val scope: Scope
) : () -> Any {
    private val qualifier: Qualifier? = null
    private val parameters: ParametersDefinition? = null

    override fun invoke(): Any {
        return scope.get<AnalyticsTracker>(AnalyticsTracker::class, qualifier, parameters)
    }
}
