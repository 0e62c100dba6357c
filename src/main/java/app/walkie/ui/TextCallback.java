package app.walkie.ui;

/** Receives a field's text each time it changes. */
public interface TextCallback {
    void accept(String text);
}
