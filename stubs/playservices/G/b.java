// Stand-in for Google Play services' default API options (outside code that no registry serves).
package G;

public final class b {
    public static final a_2 a = new a_2();
}
