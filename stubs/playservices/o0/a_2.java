// Stand-in for the Play services code scanner's result (outside code that no registry serves).
package o0;

public final class a_2 {
    public U.f6 a;
}
