// Stand-in for Google Play services' module install client (outside code that no registry serves):
// it answers that the code scanner module is available, as the real client does once it is installed.
package M;

import android.content.Context;

public final class h_2 {
    public static final G.d_2 i = new G.d_2();
    public final Context context;

    public h_2(Context context, G.d_2 key, G.a_2 options, G.f_2 settings) {
        this.context = context;
    }

    public a0.l_2 b(int kind, H.j_2 call) {
        a0.l_2 task = new a0.l_2();
        task.e(new L.a_2(0, true));
        return task;
    }
}
