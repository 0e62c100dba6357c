/*
 * Mutable record of an id, a text and a retry count, with no behavior.
 */
package app.walkie.ui;

public final class QueuedMessage {

    public String id;

    public String text;

    public int retries;
}
