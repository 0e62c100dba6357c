// Stand-in for Google Play services' argument checks (outside code that no registry serves).
package I;

public final class t_2 {
    public static Object e(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
