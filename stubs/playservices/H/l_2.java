// Stand-in for Google Play services' main-thread executor (outside code that no registry serves).
package H;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class l_2 implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
