// Stand-in for Google Play services' task listeners (outside code that no registry serves): a success
// listener, a failure listener, or a continuation that finishes another task.
package a0;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public final class i_2 {
    private final Executor executor;
    private OnSuccessListener success;
    private OnFailureListener failure;
    private B0.o continuation;
    private l_2 next;

    public i_2(Executor executor, OnSuccessListener success) {
        this.executor = executor;
        this.success = success;
    }

    public i_2(Executor executor, OnFailureListener failure) {
        this.executor = executor;
        this.failure = failure;
    }

    public i_2(Executor executor, B0.o continuation, l_2 next) {
        this.executor = executor;
        this.continuation = continuation;
        this.next = next;
    }

    void run(l_2 task) {
        executor.execute(() -> {
            if (continuation != null) {
                continuation.a(task, next);
                next.i();
            } else if (task.exception == null && success != null) {
                success.onSuccess(task.result);
            } else if (task.exception != null && failure != null) {
                failure.onFailure(task.exception);
            }
        });
    }
}
