/*
 * Logs heap and non-heap memory use in whole megabytes at startup and then every five minutes.
 * Init and max sizes appear only in the first run's lines.
 */
package jobs;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

@OnApplicationStart
@Every("5min")
public class MemoryUsageLogger extends Job {

    private final MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
    private volatile boolean maxPrinted = false;

    @Override
    public void doJob() throws Exception {
        log("  Heap  ", bean.getHeapMemoryUsage());
        log("Non-Heap", bean.getNonHeapMemoryUsage());

        // Set after both pools are logged, so the first run prints init and max for each of them,
        // and later runs omit those fixed values.
        maxPrinted = true;
    }

    private void log(String name, MemoryUsage usage) {
        long total = usage.getCommitted();
        long used = usage.getUsed();
        // Free here is committed minus used, not max minus used.
        long free = total - used;
        if (!maxPrinted) {
            Logger.debug("[%s] Used: %dM Free: %dM Total: %dM Init: %dM Max: %dM",
                name, toMegabytes(used), toMegabytes(free), toMegabytes(total),
                toMegabytes(usage.getInit()), toMegabytes(usage.getMax()));
            
        } else {
            Logger.debug("[%s] Used: %dM Free: %dM Total: %dM",
                name, toMegabytes(used), toMegabytes(free), toMegabytes(total));
        }
    }

    private static long toMegabytes(long bytes) {
        // Integer division truncates: 1.5 MiB prints as 1M. A max of -1, meaning undefined, prints
        // as 0M.
        return bytes / 1024 / 1024;
    }
}
