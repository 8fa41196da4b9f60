/*
 * Routes analytics bridge messages to one of two receivers. Each message is logged verbosely, and
 * messages without a name are dropped. The "_o" param selects the receiver.
 */
package app.analytics;

import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import connector.AnalyticsBridge;

import events.EventReceiver;

public final class AnalyticsMessageListener implements AnalyticsBridge.Listener {

    // Fields for event handlers
    public EventReceiver crashlyticsEventHandler;
    public EventReceiver loggingEventHandler;

    @Override
    public final void handleMessage(int id, Bundle extras) {
        // The string is built even when verbose logging is off.
        String message = String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", Integer.valueOf(id), extras);
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        String eventName = extras.getString("name");
        if (eventName != null) {
            Bundle params = extras.getBundle("params");
            // A missing params bundle becomes an empty one, so receivers never get null.
            if (params == null) {
                params = new Bundle();
            }

            // Determine which handler to use
            EventReceiver activeHandler = null;
            String origin = params.getString("_o");
            // Only origin "clx" goes to the crashlytics receiver. Any other origin, including a
            // missing one, goes to the logging receiver.
            if ("clx".equals(origin)) {
                activeHandler = crashlyticsEventHandler;
            } else {
                activeHandler = loggingEventHandler;
            }

            // If a handler exists, pass the event
            if (activeHandler != null) {
                // If the chosen receiver is unset, the event is silently dropped.
                activeHandler.onEvent(eventName, params);
            }
        }
    }
}
