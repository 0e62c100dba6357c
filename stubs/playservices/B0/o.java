// Stand-in for the Play services code scanner's continuation (outside code that no registry serves):
// once the scanner module is there the scan would open; here the scan ends as the module check ended.
package B0;

public final class o {
    public final int kind;
    public final Object scanner;

    public o(int kind, Object scanner) {
        this.kind = kind;
        this.scanner = scanner;
    }

    public void a(a0.l_2 moduleCheck, a0.l_2 scan) {
        if (moduleCheck.exception != null) {
            scan.d(moduleCheck.exception);
        } else {
            scan.e(moduleCheck.result);
        }
    }
}
