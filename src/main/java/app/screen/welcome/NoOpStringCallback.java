/*
 * WebView value callback singleton that accepts any result and does nothing with it.
 */
package app.screen.welcome;

import android.webkit.ValueCallback;

public final class NoOpStringCallback implements ValueCallback {
    public static final NoOpStringCallback INSTANCE = new NoOpStringCallback();

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object p0) {
    }
}
