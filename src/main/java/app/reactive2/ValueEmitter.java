/*
 * Callbacks for pushing items downstream, then completion or an error.
 */
package app.reactive2;

import io.reactivex.disposables.Disposable;

public interface ValueEmitter<T> {
	void onComplete();

	void onError(Throwable th);

	void onNext(T t);

	void onSubscribe(Disposable disposable);
}
