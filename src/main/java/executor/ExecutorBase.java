package executor;

/** Base of the app's executor holders. */
public abstract class ExecutorBase {
}
