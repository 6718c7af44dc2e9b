// Replaces the platform's com.valmeren.util.threadpool.Dispatcher. Working replacement over a
// java.util.concurrent ThreadPoolExecutor: up to maxWorkers daemon workers, a queue of at most
// maxPendingTasks (0 or less: unbounded), idle workers end after monitorPeriod ms.
package com.valmeren.util.threadpool;

import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Dispatcher
{
    private static final MelvirelLogger LOGGER = MelvirelLogger.getMelvirelLogger(Dispatcher.class);

    private final ThreadPoolExecutor executor;

    public Dispatcher(String name, int minWorkers, int maxWorkers, int maxPendingTasks, int monitorPeriod)
    {
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(maxWorkers, maxWorkers, monitorPeriod, TimeUnit.MILLISECONDS,
                maxPendingTasks > 0 ? new LinkedBlockingQueue<>(maxPendingTasks) : new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /** Queues the work; throws RejectedExecutionException when the queue is full. */
    public void addWork(Work work)
    {
        executor.execute(() -> {
            try
            {
                work.execute();
            }
            catch (RuntimeException e)
            {
                LOGGER.log(Severity.ERROR, "Work failed", e);
            }
        });
    }

    public synchronized void setMaxConcurrentWorkers(int maxWorkers)
    {
        if (maxWorkers > executor.getMaximumPoolSize())
        {
            executor.setMaximumPoolSize(maxWorkers);
            executor.setCorePoolSize(maxWorkers);
        }
        else
        {
            executor.setCorePoolSize(maxWorkers);
            executor.setMaximumPoolSize(maxWorkers);
        }
    }

    public int getMaxConcurrentWorkers()
    {
        return executor.getMaximumPoolSize();
    }

    public int getQueueSize()
    {
        return executor.getQueue().size();
    }
}
