/*
 * Narrows StreamSubscriber, redeclaring onSubscribe with a StreamSubscription parameter.
 */
package app.reactive2;

import streams.StreamSubscriber;
import streams.StreamSubscription;

public interface ReactiveSubscriber<T> extends StreamSubscriber<T> {
	@Override
	void onSubscribe(StreamSubscription subscription);
}
