// Stand-in for Google Play services' module install call (outside code that no registry serves).
package M;

public final class f_2 {
    public final h_2 client;
    public final a_2 request;
    public final int kind;

    public f_2(h_2 client, a_2 request, int kind) {
        this.client = client;
        this.request = request;
        this.kind = kind;
    }
}
