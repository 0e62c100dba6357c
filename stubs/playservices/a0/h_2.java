// Stand-in for Google Play services' task executors (outside code that no registry serves).
package a0;

public final class h_2 {
    /** Runs listeners on the main looper. */
    public static final H.l_2 a = new H.l_2();
}
