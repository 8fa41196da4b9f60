/*
 * A Callable that sends one report when enabled. It wraps an r_2 built from the controller and
 * report in an e0_2 with a new ResultHolder, then queues it on the executor in the controller's k
 * field. It returns at once and does not wait.
 */
package app.analytics;

import com.google.firebase.crashlytics.internal.common.e0_2;
import com.google.firebase.crashlytics.internal.common.f0_2;
import com.google.firebase.crashlytics.internal.common.r_2;
import com.google.firebase.crashlytics.internal.common.s_2;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import reports.ReportData;

import tasks.ResultHolder;

public final class ReportSendTask implements Callable {

    // Task configuration parameters
    public final boolean enabled;
    public final ReportData report;
    public final s_2 controller;

    @Override
    public final Object call() {
        // A disabled task queues nothing.
        if (this.enabled) {
            s_2 controller = this.controller;
            Executor executor = controller.k;
            ReportData reportData = this.report;
            r_2 reportCallable = new r_2(controller, reportData);
            ExecutorService sharedExecutor = f0_2.a;
            ResultHolder resultHolder = new ResultHolder<>();

            // Run the report work on the controller's executor
            executor.execute(new e0_2(reportCallable, resultHolder));
        }
        // Returns null in both cases, and the ResultHolder is not kept anywhere.
        return null;
    }

    public ReportSendTask(boolean enabled, s_2 controller, ReportData report) {
        this.enabled = enabled;
        this.controller = controller;
        this.report = report;
    }
}
