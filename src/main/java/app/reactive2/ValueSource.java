/*
 * Source that delivers items to the ValueObserver given to subscribe.
 */
package app.reactive2;

public interface ValueSource<T> {
	void subscribe(ValueObserver<? super T> o);
}
