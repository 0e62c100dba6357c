/*
 * Turns query cursors into values: kind 0 joins the column-0 blobs into one byte array, and every
 * other kind builds a TransportContext list. get() yields 4 whatever the kind. Both readers start
 * at the cursor's current position, advance it to the end, and leave it open for the caller to
 * close.
 */
package app.eventstore;

import android.database.Cursor;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import javax.inject.Provider;

public final class CursorMapper implements Provider,CursorFunction {
  /**
   * Chooses the branch taken by get() and apply(), and is fixed at construction.
   */
  public final int kind;

  public CursorMapper(int kind) {
    this.kind = kind;
  } /** Concatenates the blobs of column 0 into one array. */
  public static final CursorMapper BLOB_READER = new CursorMapper(0);


  /**
   * Reads the backend name, priority and Base64 extras from columns 1, 2 and 3 of each row.
   */
  public static final CursorMapper BACKEND_LIST_READER = new CursorMapper(1);

  @Override
  public Object get() {
    switch (kind){
      default: return 4;
    }
  }

  @Override
  public Object apply(Object input) {
    switch (kind){
      case 0:
        Cursor cursor = (Cursor) input;
        List<byte[]> chunks = new ArrayList<>();
        int totalLength = 0;
        // Two passes size the result exactly. Blobs of 3 and 5 bytes give an 8-byte array, with
        // the second blob copied at offset 3. An empty cursor gives an empty array.
        while (cursor.moveToNext()) {
          byte[] chunk = cursor.getBlob(0);
          chunks.add(chunk);
          totalLength += chunk.length;
        }
        byte[] bytes = new byte[totalLength];
        int offset = 0;
        for (int i= 0; i< chunks.size(); i++){

          byte[] chunk = chunks.get(i);
          System.arraycopy(chunk, 0, bytes, offset, chunk.length);
          offset += chunk.length;
        }
        return bytes;
      default:
        Cursor cursor2 = (Cursor) input;
        List<TransportContext> contextList =new ArrayList<>();
        while (cursor2.moveToNext()) {
          String backendName = cursor2.getString(1);
          // A null name aborts the whole read, and rows already built are dropped.
          if (backendName == null) {
            throw new NullPointerException("Null backendName");
          }
          Priority priority = PriorityMapping.valueOf(cursor2.getInt(2));
          String base64ExtraBytes = cursor2.getString(3);
          // A null extras column stays null rather than being decoded.
          byte[] extraBytes = base64ExtraBytes == null ? null : Base64.decode(base64ExtraBytes, Base64.DEFAULT);
          TransportContext item = TransportContext.builder().setBackendName(backendName).setExtras(extraBytes).setPriority(priority).build();
          contextList.add(item);
        }
        return contextList;


    }
  }
}
