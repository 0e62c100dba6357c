// Stand-in for Google Play services' task listener queue (outside code that no registry serves).
package a0;

import java.util.ArrayDeque;

public final class j_2 {
    private final ArrayDeque<i_2> queue = new ArrayDeque<>();

    public synchronized void a(i_2 listener) {
        queue.add(listener);
    }

    void run(l_2 task) {
        i_2 listener;
        while ((listener = next()) != null) {
            listener.run(task);
        }
    }

    private synchronized i_2 next() {
        return queue.poll();
    }
}
