package pool;

import executor.ExecutorBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// A singleton to hold the thread pool
public final class ThreadPoolHolder extends ExecutorBase {
    public static volatile ThreadPoolHolder instance;
    public final Object lock;
    public final ExecutorService pool;

    // kind 1 creates the pool itself; any other kind wraps a kind-1 instance
    public ThreadPoolHolder(int kind) {
        super();
        // Kind 1 creates the pool with four threads and uses a plain object as its lock.
        if (kind == 1) {
            this.lock = new Object();
            this.pool = Executors.newFixedThreadPool(4, new PoolThreadFactory());
        } else {
            // Any other kind builds a nested kind-1 instance, uses it as its lock and shares its pool.
            this.lock = new ThreadPoolHolder(1);
            this.pool = ((ThreadPoolHolder) this.lock).pool;
        }
    }
}
