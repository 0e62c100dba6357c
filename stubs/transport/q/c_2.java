// Stand-in for the transport runtime's event priorities (outside code that no registry serves).
package q;

public enum c_2 {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
