package app.core;

/** Opens event store sessions. */
public interface SessionFactory {
}
