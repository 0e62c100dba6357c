// Stand-in for Google Play services' module availability answer (outside code that no registry serves).
package L;

public final class a_2 {
    public final int code;
    public final boolean available;

    public a_2(int code, boolean available) {
        this.code = code;
        this.available = available;
    }
}
