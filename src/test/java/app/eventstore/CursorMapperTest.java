/*
 * Checks the event store's cursor readers against in-memory MatrixCursor rows under Robolectric,
 * plus the schema version constant.
 */
package app.eventstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.MatrixCursor;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.TransportContext;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorMapperTest {

    @Test
    public void blobReaderJoinsTheChunksInCursorOrder() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"bytes"});
        cursor.addRow(new Object[]{new byte[]{1, 2, 3}});
        cursor.addRow(new Object[]{new byte[]{4, 5, 6, 7, 8}});
        // Two rows of 3 and 5 bytes must come back as one 8-byte array in row order, so rows are
        // appended rather than replaced.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, (byte[]) CursorMapper.BLOB_READER.apply(cursor));
    }

    @Test
    public void backendListReaderTurnsRowsIntoTransportContexts() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "backend_name", "priority", "extras"});
        // Priority column 2 must map to HIGHEST and 0 to DEFAULT, and a null extras column leaves
        // extras unset, as the second expected context shows.
        cursor.addRow(new Object[]{1, "cct", 2, "AQI="});
        cursor.addRow(new Object[]{2, "log", 0, null});
        List<?> contexts = (List<?>) CursorMapper.BACKEND_LIST_READER.apply(cursor);
        assertEquals(Arrays.asList(
                TransportContext.builder().setBackendName("cct").setExtras(new byte[]{1, 2}).setPriority(Priority.HIGHEST).build(),
                TransportContext.builder().setBackendName("log").setPriority(Priority.DEFAULT).build()), contexts);

        MatrixCursor unnamed = new MatrixCursor(new String[]{"_id", "backend_name", "priority", "extras"});
        unnamed.addRow(new Object[]{3, null, 0, null});
        // A row with a null backend name is expected to throw NullPointerException rather than
        // yield a context without a name.
        assertThrows(NullPointerException.class, () -> CursorMapper.BACKEND_LIST_READER.apply(unnamed));
    }

    @Test
    public void schemaVersionIsFour() {
        assertEquals(4, EventStoreSchema.SCHEMA_VERSION.get());
    }
}
