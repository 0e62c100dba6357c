package app.eventstore;

import t.b;
import t.a_2;

/** Stores an {@code event} and its {@code transportContext} with an assigned {@code id}. */
public final class PersistedEvent {
  public final long id;
  public final b transportContext;
  public final a_2 event;

  public PersistedEvent(long id, b transportContext, a_2 event) {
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
