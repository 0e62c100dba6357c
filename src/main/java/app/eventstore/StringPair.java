package app.eventstore;

/** Holds a pair of two strings. */
public final class StringPair {
  /** The first string in the pair. */
  public final String first;

  /** The second string in the pair. */
  public final String second;

  /**
   * Either string may be null; nothing here checks them.
   */
  public StringPair(String first, String second) {
    this.first = first;
    this.second = second;
  }
}
