// Stand-in for Google Play services' module install feature (outside code that no registry serves).
package S;

public final class d_2 {
    public static final F.c_2 c = new F.c_2();
}
