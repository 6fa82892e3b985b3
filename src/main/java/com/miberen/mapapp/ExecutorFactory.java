/*
 * Builds a thread pool whose work queue holds at most maximumPoolSize waiting tasks, with
 * keepAliveTime given in seconds.
 */
package com.miberen.mapapp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ExecutorFactory {

    static ThreadPoolExecutor newBoundedExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime) {

        // Because this queue is bounded, threads beyond corePoolSize start only after it fills up.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);

        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        };

        // When all threads are busy and the queue is full, DiscardPolicy drops the new task
        // silently, with no exception.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();

        return new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                queue,
                threadFactory,
                handler);
    }
}
