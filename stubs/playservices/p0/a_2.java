// Stand-in for the Play services code scanner's options (outside code that no registry serves).
package p0;

public final class a_2 {
    public final int formats;

    public a_2(int formats) {
        this.formats = formats;
    }
}
