/*
 * Asks the Koin scope for an AnalyticsTracker each call, passing no qualifier and no parameters.
 */
package app.screen.master.layers

import callbacks.ActionSource
import org.koin.core.scope.Scope
import tracking.AnalyticsTracker

class QuickEditableTextListMenuAnalyticsInitializer(val scope: Scope) : ActionSource<AnalyticsTracker> {
    override fun invoke(): AnalyticsTracker = scope.get(AnalyticsTracker::class, null, null)
}
