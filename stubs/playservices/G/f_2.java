// Stand-in for Google Play services' client settings (outside code that no registry serves).
package G;

public class f_2 {
    public static final f_2 b = new f_2();
}
