// Stand-in for Google Play services' API call builder (outside code that no registry serves).
package H;

public final class j_2 {
    public F.c_2[] a;
    public boolean b;
    public int c;
    public M.f_2 d;

    /** Builds the call. */
    public j_2 a() {
        return this;
    }
}
