/*
 * Forwards native crash session queries to a NativeSessionComponent held in the delegate
 * reference, which starts out null. The constructor registers a b7.a_2 built from this with the
 * deferred provider. Each query reads the delegate afresh. While it is null,
 * getSessionFileProvider returns the shared NO_OP and both crash-data checks return false.
 * openSession never reads the delegate and always hands its arguments to the deferred provider.
 */
package crashlytics;

import android.util.Log;

import b7.n_2;

import com.google.firebase.concurrent.e;

import h7.f_2;

import java.util.concurrent.atomic.AtomicReference;

public final class CrashlyticsNativeComponent implements NativeSessionComponent {
    // Returned while no native component has been provided yet.
    public static final NoOpSessionFileProvider NO_OP = new NoOpSessionFileProvider();
    /**
     * Nothing in this class writes the reference after construction. Reading it with get() on
     * every call lets a value stored later from another thread take effect on the next query, with
     * no locking.
     */
    public final AtomicReference<NativeSessionComponent> delegate = new AtomicReference<>(null);
    /**
     * Each use casts this to n_2, so a provider that is not an n_2 makes the constructor throw
     * ClassCastException.
     */
    public final y7.a_2<NativeSessionComponent> deferredProvider;

    @Override // crashlytics.NativeSessionComponent
    public final SessionFileProvider getSessionFileProvider(String sessionId) {
        NativeSessionComponent nativeSessionComponent = this.delegate.get();
        // With no delegate, every session id gets the same NO_OP instance, so callers never
        // receive null.
        return nativeSessionComponent == null ? NO_OP : nativeSessionComponent.getSessionFileProvider(sessionId);
    }

    @Override // crashlytics.NativeSessionComponent
    public final boolean hasCrashDataForCurrentSession() {
        NativeSessionComponent nativeSessionComponent = this.delegate.get();
        // Short-circuits to false without a delegate, so "no crash data" and "no native component
        // yet" look the same to the caller.
        return nativeSessionComponent != null && nativeSessionComponent.hasCrashDataForCurrentSession();
    }

    /**
     * Works the same whether or not a delegate is set, because the four arguments go to the
     * deferred provider, not to the delegate.
     */
    @Override // crashlytics.NativeSessionComponent
    public final void openSession(String sessionId, String sessionEndTime, long timestamp, f_2 fileKeys) {
        String message = android.support.v4.media.a_2.d("Deferring native open session: ", sessionId);
        // Level 2 is Log.VERBOSE, so the message is written only when verbose logging is enabled
        // for the FirebaseCrashlytics tag.
        if (Log.isLoggable("FirebaseCrashlytics", 2)) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        ((n_2) this.deferredProvider).a(new e(sessionId, sessionEndTime, timestamp, fileKeys));
    }

    @Override // crashlytics.NativeSessionComponent
    public final boolean hasCrashDataForSession(String sessionId) {
        NativeSessionComponent nativeSessionComponent = this.delegate.get();
        return nativeSessionComponent != null && nativeSessionComponent.hasCrashDataForSession(sessionId);
    }

    /**
     * The field is assigned before this is passed to the provider, so a callback that runs right
     * away already sees deferredProvider set.
     */
    public CrashlyticsNativeComponent(y7.a_2<NativeSessionComponent> deferredProvider) {
        this.deferredProvider = deferredProvider;
        ((n_2) deferredProvider).a(new b7.a_2(this));
    }

    /**
     * Adds no members to SessionFileProvider, so it supplies only what that interface itself
     * provides.
     */
    public static final class NoOpSessionFileProvider implements SessionFileProvider {}
}
