// Stand-in for the Play services code scanner's error (outside code that no registry serves).
package i0;

public final class a_2 extends Exception {
    public final int code;

    public a_2(int code, String message) {
        super(message);
        this.code = code;
    }
}
