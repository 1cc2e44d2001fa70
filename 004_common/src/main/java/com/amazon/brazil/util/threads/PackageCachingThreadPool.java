package com.amazon.brazil.util.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one pool that packages are cached on in parallel.
 */
public class PackageCachingThreadPool {

    /**
     * The pool is unbounded: a task that finds no idle thread starts a new one, and threads idle
     * for sixty seconds end.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "package-caching");
            // Daemon threads let the JVM exit while idle threads linger.
            t.setDaemon(true);
            return t;
        }
    });

    public static ExecutorService getThreadPool() {
        return pool;
    }
}
