// Stand-in for Google Play services' success listener (outside code that no registry serves).
package a0;

public interface e_2 {
    void c(Object result);
}
