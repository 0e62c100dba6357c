// Stand-in for the Play services code scanner's continuation (outside code that no registry serves):
// once the module check succeeded it opens the scanner, whose camera sees the text the host has put in
// view (q0.c_2.inView); the scan ends with that text as a barcode, or fails when no code is in view.
// A failed module check fails the scan.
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
        } else if (q0.c_2.inView == null) {
            scan.d(new i0.a_2(2, "No code was seen."));
        } else {
            U.f6 code = new U.f6();
            code.c = q0.c_2.inView;
            U.f6 barcode = new U.f6();
            barcode.b = code;
            o0.a_2 result = new o0.a_2();
            result.a = barcode;
            scan.e(result);
        }
    }
}
