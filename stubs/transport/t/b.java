// Stand-in for the transport runtime's transport context (outside code that no registry serves): a
// backend name, optional extras and a priority, compared by value.
package t;

import java.util.Arrays;
import java.util.Objects;

import q.c_2;

public final class b {
    public final String backendName;
    public final byte[] extras;
    public final c_2 priority;

    public b(String backendName, byte[] extras, c_2 priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof b)) {
            return false;
        }
        b that = (b) o;
        return backendName.equals(that.backendName) && Arrays.equals(extras, that.extras)
                && priority == that.priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(backendName, Arrays.hashCode(extras), priority);
    }

    @Override
    public String toString() {
        return "TransportContext(" + backendName + ", " + priority + ", "
                + (extras == null ? "" : java.util.Base64.getEncoder().encodeToString(extras)) + ")";
    }
}
