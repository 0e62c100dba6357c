/*
 * Immutable value pairing a stored event with its transport context and row id. Equality and
 * hashing cover all three fields, and both need a non-null context and event, since they call
 * methods on them.
 */
package app.eventstore;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/** Stores an {@code event} and its {@code transportContext} with an assigned {@code id}. */
public final class PersistedEvent {
  public final long id;
  public final TransportContext transportContext;
  public final EventInternal event;

  public PersistedEvent(long id, TransportContext transportContext, EventInternal event) {
    this.id = id;
    this.transportContext = transportContext;
    this.event = event;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PersistedEvent) {
      PersistedEvent that = (PersistedEvent) o;
      return this.id == that.id
          && this.transportContext.equals(that.transportContext)
          && this.event.equals(that.event);
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1000003;
    // Folds the 64-bit id into an int by XORing its high and low halves, before mixing in the
    // other two hashes with the multiplier.
    h ^= (int) ((id >>> 32) ^ id);
    h = h * 1000003 ^ transportContext.hashCode();
    h = h * 1000003 ^ event.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "PersistedEvent{" + "id=" + id + ", " + "transportContext=" + transportContext + ", " + "event=" + event + "}";
  }
}
