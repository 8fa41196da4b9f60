/*
 * Callbacks for a signal that ends in completion or error and carries no values.
 */
package app.reactive2;

import io.reactivex.disposables.Disposable;

public interface CompletableEmitter {
	void onComplete();

	void onError(Throwable th);

	void onSubscribe(Disposable disposable);
}
