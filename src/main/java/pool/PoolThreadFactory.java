/*
 * Names each new thread pool; other thread settings are left as new Thread gives them.
 */
package pool;

import java.util.concurrent.ThreadFactory;

/** Makes the pool's threads. */
public final class PoolThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "pool");
    }
}
