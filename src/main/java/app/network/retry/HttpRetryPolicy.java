/*
 * Gates HTTP requests after failures. recordResponseCode counts failures and sets retryAtMillis.
 * isRequestAllowed refuses requests until the clock passes that time. All state is guarded by the
 * instance lock.
 */
package app.network.retry;

import java.util.concurrent.TimeUnit;

import time.TimeSource;

public final class HttpRetryPolicy {
    public static final long ONE_DAY_MILLIS = TimeUnit.HOURS.toMillis(24);
    public static final long THIRTY_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(30);
    /**
     * Counts consecutive failures since the last success and serves as the backoff exponent.
     */
    public int failureCount;
    public long retryAtMillis;
    public final TimeSource clock = TimeSource.getInstance();

    // Non-retryable codes wait a day; 429 and 5xx back off exponentially with jitter, capped at thirty minutes
    private long calculateDelay(int statusCode) {
        long delay;
        synchronized (this) {
            boolean isRetryable = (statusCode == 429) || (statusCode >= 500 && statusCode < 600);

            if (!isRetryable) {
                delay = ONE_DAY_MILLIS;
            } else {
                // With failureCount 3 the base is 8, so the delay is 8 plus 0–999 random ms. The
                // thirty-minute cap only applies from failureCount 21 on, since 2^21 is over
                // 1,800,000.
                double exponentialBase = Math.pow(2.0d, this.failureCount);
                long calculatedDelay = (long) (1000.0d * Math.random());
                delay = (long) Math.min(exponentialBase + calculatedDelay, (double) THIRTY_MINUTES_MILLIS);
            }
        }
        return delay;
    }

    public final synchronized boolean isRequestAllowed() {
        return this.failureCount == 0 || this.clock.nowMillis() > this.retryAtMillis;
    }

    public final void recordResponseCode(int statusCode) {
        synchronized (this) {
            // 2xx, 401 and 404 count as success and reset the count. retryAtMillis stays stale,
            // but it is ignored while the count is zero.
            boolean isSuccess = (statusCode >= 200 && statusCode < 300) || statusCode == 401 || statusCode == 404;
            if (isSuccess) {
                synchronized (this) {
                    this.failureCount = 0;
                }
                return;
            }

            // The count rises before calculateDelay, so the first failure already uses exponent 1.
            this.failureCount++;
            long delay = calculateDelay(statusCode);

            // Update retry timestamp
            this.retryAtMillis = this.clock.nowMillis() + delay;
        }
    }
}
