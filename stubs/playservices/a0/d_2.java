// Stand-in for Google Play services' failure listener (outside code that no registry serves).
package a0;

public interface d_2 {
    void b(Exception e);
}
