/*
 * Source that pushes items to the Observer passed to subscribe.
 */
package app.reactive2;

public interface ObservableSource<T> {
	void subscribe(Observer<? super T> o);
}
