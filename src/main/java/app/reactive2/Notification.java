/*
 * Wraps one reactive signal in a single value field, where null stands for completion. Any other
 * value is labelled in toString as an error or a next signal, chosen by a NotificationLite test.
 */
package app.reactive2;

import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.NotificationLite;

public final class Notification<T> {
    /**
     * This is the shared completion instance, and its null value is what hashCode and toString
     * read as completion.
     */
    public static final Notification<Object> COMPLETE = new Notification<>(null);
    public final Object value;

    public Notification(Object value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality depends only on the wrapped value, so two completion notifications (both null)
        // are equal, and hashCode agrees by returning 0 for them.
        if (o instanceof Notification) {
            Notification<?> n = (Notification<?>) o;
            return ObjectHelper.equals(this.value, n.value);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Object value = this.value;
        if (value != null) {
            return value.hashCode();
        }
        return 0;
    }

    @Override
    public final String toString() {
        Object obj = this.value;
        if (obj == null) {
            return "OnCompleteNotification";
        }
        if (NotificationLite.j(obj)) {
            return android.support.v4.media.c_2.r("OnErrorNotification[").append(NotificationLite.g(obj)).append("]").toString();
        }
        return android.support.v4.media.c_2.r("OnNextNotification[").append(this.value).append("]").toString();
    }
}
