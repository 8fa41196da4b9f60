/*
 * Wraps an analytics bridge provider: it starts with default pending and event handlers and an
 * empty pending list, then registers an IndexedCallback tagged 4 with the provider. The provider
 * must also be a DeferredComponentRegistry, or the cast throws ClassCastException.
 */
package app.analytics;

import callbacks.IndexedCallback;

import components.DeferredComponentRegistry;

import connector.AnalyticsBridge;

import defaults.DefaultEventHandler;

import events.EventHandler;

import pending.DefaultPendingHandler;
import pending.PendingHandler;

import provider.DeferredProvider;

import java.util.ArrayList;

public final class AnalyticsDeferredHandler {
    public volatile EventHandler activeHandler;
    public final ArrayList pendingEvents;
    public volatile PendingHandler pendingHandler;

    public AnalyticsDeferredHandler(DeferredProvider<AnalyticsBridge> provider) {
        DefaultPendingHandler defaultPendingHandler = new DefaultPendingHandler();
        DefaultEventHandler defaultEventHandler = new DefaultEventHandler();
        this.pendingHandler = defaultPendingHandler;
        this.pendingEvents = new ArrayList();
        // All three fields are assigned before registration, so a callback that runs during
        // register already sees them set.
        this.activeHandler = defaultEventHandler;
        ((DeferredComponentRegistry) provider).register(new IndexedCallback(this, 4));
    }
}
