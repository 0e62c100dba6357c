package app.eventstore;

/** Configuration for the event store. */
public final class EventStoreConfig {

  /** The default event store config. */
  public static final EventStoreConfig DEFAULT =
      new EventStoreConfig(
          10485760L, // 10 MB.
          200,
          10000,
          604800000L, // 7 days.
          81920); // 80 KB.

  /** The maximum storage size in bytes. */
  public final long maxStorageSizeInBytes;

  /** The number of items loaded in each batch. */
  public final int loadBatchSize;

  /** The timeout, in milliseconds, to enter a critical section. */
  public final int criticalSectionEnterTimeoutMs;

  /** The age, in milliseconds, after which events may be cleaned up. */
  public final long eventCleanUpAge;

  /** The maximum blob size per row, in bytes. */
  public final int maxBlobByteSizePerRow;

  public EventStoreConfig(
      long storageFileSizeBytes,
      int loadBatchSize,
      int eventStoreLockTimeoutMs,
      long eventCleanUpAge,
      int maxBlobByteSizePerRow) {
    this.maxStorageSizeInBytes = storageFileSizeBytes;
    this.loadBatchSize = loadBatchSize;
    this.criticalSectionEnterTimeoutMs = eventStoreLockTimeoutMs;
    this.eventCleanUpAge = eventCleanUpAge;
    this.maxBlobByteSizePerRow = maxBlobByteSizePerRow;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventStoreConfig) {
      EventStoreConfig that = (EventStoreConfig) o;
      return this.maxStorageSizeInBytes == that.maxStorageSizeInBytes
          && this.loadBatchSize == that.loadBatchSize
          && this.criticalSectionEnterTimeoutMs == that.criticalSectionEnterTimeoutMs
          && this.eventCleanUpAge == that.eventCleanUpAge
          && this.maxBlobByteSizePerRow == that.maxBlobByteSizePerRow;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each long is folded to an int by xoring its high and low halves, then mixed with the
    // multiplier 1000003 so field order affects the hash.
    int h = 1000003;
    h ^= (int) ((maxStorageSizeInBytes >>> 32) ^ maxStorageSizeInBytes);
    h = h * 1000003 ^ loadBatchSize;
    h = h * 1000003 ^ criticalSectionEnterTimeoutMs;
    h = h * 1000003 ^ (int) ((eventCleanUpAge >>> 32) ^ (eventCleanUpAge));
    h = h * 1000003 ^ maxBlobByteSizePerRow;
    return h;
  }

  @Override
  public String toString() {
    return "EventStoreConfig{maxStorageSizeInBytes="
        + maxStorageSizeInBytes
        + ", loadBatchSize="
        + loadBatchSize
        + ", criticalSectionEnterTimeoutMs="
        + criticalSectionEnterTimeoutMs
        + ", eventCleanUpAge="
        + eventCleanUpAge
        + ", maxBlobByteSizePerRow="
        + maxBlobByteSizePerRow
        + "}";
  }
}
