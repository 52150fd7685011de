/* Stand-in for the analytics core: a one-shot string result that a task sets and a caller waits for. */
package analyticscore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResultFuture {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile String value;

    public void set(String value) {
        this.value = value;
        done.countDown();
    }

    /** Waits up to timeoutMs; returns null if no result came in time or the wait was interrupted. */
    public String getWithTimeout(long timeoutMs) {
        try {
            if (done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return value;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
