package framework.viewmodel.adapter.control;

import kotlin.jvm.functions.Function0;

import android.os.SystemClock;

import kotlin.Unit;

/**
 * Runs an action only when disabled or when the interval has passed since the last run.
 */
public final class ClickGate {
	public final int intervalMillis = 1000;
	public boolean enabled;
	public long lastClickTime;

	public ClickGate(boolean enabled) {
		this.enabled = enabled;
	}

	public final void throttle(Function0<Unit> action) {
		long now = SystemClock.uptimeMillis();
		// The comparison is strict. With the last run at 5000, a call at 6000 is dropped and one
		// at 6001 runs.
		if (!enabled || now > (lastClickTime + intervalMillis)) {
			lastClickTime = now;
			action.invoke();
		}
	}

	public final void runIfAllowed(Function0<Unit> action) {
		throttle(action);
	}

	public final void run(Function0<Unit> action) {
		throttle(action);
	}
}
