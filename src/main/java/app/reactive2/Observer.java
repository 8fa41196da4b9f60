/*
 * Callbacks receiving a subscription handle, then items or an error.
 */
package app.reactive2;

import io.reactivex.disposables.Disposable;

public interface Observer<T> {
	void onSubscribe(Disposable disposable);

	void onNext(T t);

	void onError(Throwable th);
}
