// Stand-in for the Play services code scanner's barcode (outside code that no registry serves):
// the outer one holds the inner one in b; the inner one holds the scanned text in c.
package U;

public final class f6 {
    public Object b;
    public String c;
}
