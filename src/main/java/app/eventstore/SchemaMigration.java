/*
 * One schema change step, applied directly to an open SQLite database.
 */
package app.eventstore;

import android.database.sqlite.SQLiteDatabase;

public interface SchemaMigration {
  void migrate(SQLiteDatabase db);
}
