package app.walkie.ui;

/** Receives a result, or the error that stopped it (null when there was none). */
public interface ResultCallback {
    void onResult(Object result, String error);
}
