/*
 * Each invocation asks the Koin scope's a for AnalyticsTracker::class with two null arguments and
 * returns the result.
 */
package app.screen.master.layers

import org.koin.core.scope.Scope
import tracking.AnalyticsTracker

internal class AddLayerInlinedInject1(
    private val scope: Scope
) : () -> AnalyticsTracker {
    override operator fun invoke(): AnalyticsTracker =
        scope.a(AnalyticsTracker::class, null, null)
}
