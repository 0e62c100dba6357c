/*
 * Single-method callback that takes and returns nothing.
 */
package app.walkie.ui;

public interface VoidCallback {
    void call();
}
