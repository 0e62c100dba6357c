/*
 * Single-method hook mapping one object to another, as CursorMapper does.
 */
package app.eventstore;

public interface CursorFunction {
  Object apply(Object o);

}
