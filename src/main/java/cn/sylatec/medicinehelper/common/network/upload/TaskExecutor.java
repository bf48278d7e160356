/*
 * Runs Runnable tasks on a small thread pool that each instance owns. executeAll queues each
 * non-null task in list order, and getTaskCount reports how many have been scheduled so far.
 */
package cn.sylatec.medicinehelper.common.network.upload;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor<T extends Runnable> {

    private ThreadPoolExecutor executor;

    private final int version = 1;

    public TaskExecutor() {
        // With an unbounded queue the pool never grows past its two core threads, so at most two
        // tasks run at once; idle threads exit after 100 ms.
        executor = new ThreadPoolExecutor(version + 1, version + 2, 100, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    protected void executeAll(List<T> tasks) {
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        for (T task : tasks) {
            if (task != null) {
                executor.execute(task);
            }
        }
    }

    protected long getTaskCount() {
        return executor.getTaskCount();
    }
}
