package com.dorvovan.oaf.apiv3.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's one pool for work that answers through a listener: each task gets a thread (threads
 * are reused once idle, and are daemons, so they never keep the process alive).
 */
public class ExecutorFactory {

    private static final AtomicInteger sCount = new AtomicInteger();

    private static final ExecutorService sExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sdk-executor-" + sCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private ExecutorFactory() {
    }

    public static ExecutorService getInstance() {
        return sExecutor;
    }
}
