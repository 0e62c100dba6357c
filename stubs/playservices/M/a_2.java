// Stand-in for Google Play services' module request (outside code that no registry serves).
package M;

import java.util.List;

public final class a_2 {
    public final List a;
    public final boolean urgent;

    private a_2(List apis, boolean urgent) {
        this.a = apis;
        this.urgent = urgent;
    }

    public static a_2 a(List apis, boolean urgent) {
        return new a_2(apis, urgent);
    }
}
