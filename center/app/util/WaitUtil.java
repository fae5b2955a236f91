/*
 * Polls a Condition once a second until it returns true or the timeout, in milliseconds, elapses,
 * logging the outcome and throwing TimeoutException on expiry.
 */
package util;

import java.util.concurrent.TimeoutException;

import play.Logger;

public class WaitUtil {
    private static final long waitRetryInMillis = 1000;

    public static void waitFor(Condition condition, long timeout) throws InterruptedException, TimeoutException {
        long start = System.currentTimeMillis();
        long end = start + timeout;

        Logger.debug("Waiting for condition [%s]...", condition);
        long now = 0L;
        // A timeout of zero or less throws without any evaluation. The deadline can pass during a
        // sleep, so the last check may come up to a second early.
        while ((now = System.currentTimeMillis()) < end) {
            if (condition.evaluate()) {
                Logger.debug("Condition [%s] came true in %d seconds.", condition, (now - start) / 1000);
                return;
            }

            Thread.sleep(waitRetryInMillis);
        }

        String message = String.format("Condition [%s] did not come true (timeout: %d seconds).", condition, timeout / 1000);
        Logger.error(message);
        throw new TimeoutException(message);

    }
}
