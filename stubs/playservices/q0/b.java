// Stand-in for the Play services code scanner's API (outside code that no registry serves).
package q0;

public final class b {
    public static final G.k_2 a = new G.k_2();
}
