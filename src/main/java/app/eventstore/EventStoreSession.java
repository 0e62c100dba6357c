/*
 * A closeable store session declaring nothing beyond close().
 */
package app.eventstore;

import java.io.Closeable;

public interface EventStoreSession extends Closeable {}
