// Stand-in for Google Play services' task (outside code that no registry serves): a small working task.
package a0;

public final class l_2 {
    public final j_2 b_2 = new j_2();
    public boolean complete;
    public Object result;
    public Exception exception;

    /** Fails the task. */
    public void d(Exception exception) {
        this.exception = exception;
        complete = true;
    }

    /** Completes the task with its result. */
    public void e(Object result) {
        this.result = result;
        complete = true;
    }

    /** Runs the queued listeners on their executors once the task is complete. */
    public void i() {
        if (complete) {
            b_2.run(this);
        }
    }
}
