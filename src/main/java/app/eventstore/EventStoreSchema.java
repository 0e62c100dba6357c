/*
 * Holds a CursorMapper of kind 2, whose get() yields 4.
 */
package app.eventstore;

public abstract class EventStoreSchema {
  public static final CursorMapper SCHEMA_VERSION = new CursorMapper(2);

}
