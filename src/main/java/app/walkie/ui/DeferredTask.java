package app.walkie.ui;

/** kind 1: the network is back, so a dropped connection reconnects now instead of after its backoff. */
public final class DeferredTask implements Runnable {

    public final int kind;

    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            ((WalkieNetworkCallback) this.target).walkieService.connection.reconnectNow();
        }
    }
}
