/*
 * Keeps one shared executor, created on the first getInstance call; execute hands each task to it.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务（如下载网络图片）共用的线程池：最多 4 个线程，空闲 30 秒后退出，任务排队执行。
 */
public final class ThreadPoolFactory {
    private static final int MAX_THREADS = 4;
    private static ThreadPoolFactory instance;

    private final ExecutorService executor;

    private ThreadPoolFactory() {
        final AtomicInteger count = new AtomicInteger();
        // Core and maximum size are both 4, and the unbounded queue never fills, so a fifth task
        // waits in the queue instead of starting a fifth thread.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // One shared counter numbers the threads over the pool's whole life:
                        // pool-worker-1, pool-worker-2 and so on.
                        Thread t = new Thread(r, "pool-worker-" + count.incrementAndGet());
                        // Daemon threads do not keep the VM from exiting.
                        t.setDaemon(true);
                        return t;
                    }
                });
        // Without this call, the four core threads would stay alive indefinitely once started.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    public static synchronized ThreadPoolFactory getInstance() {
        if (instance == null) {
            instance = new ThreadPoolFactory();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
