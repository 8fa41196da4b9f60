package app.reactive2;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public abstract class SchedulerConfig {
	static {
		// reads the drift tolerance property without keeping the result
		TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15L));
	}

	/**
	 * Marker base with no members; subclasses still implement Disposable's methods themselves.
	 */
	public static abstract class BaseDisposable implements Disposable {
	}
}
