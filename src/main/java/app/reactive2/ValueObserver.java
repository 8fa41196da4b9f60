/*
 * Receiver of items, plus completion or error, after a Disposable handle.
 */
package app.reactive2;

import io.reactivex.disposables.Disposable;

public interface ValueObserver<T> {
	void onNext(T value);

	void onComplete();

	void onError(Throwable th);

	void onSubscribe(Disposable disposable);
}
