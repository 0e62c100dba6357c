// Stand-in for the transport runtime's supplier (outside code that no registry serves).
package v;

public interface b {
    Object get();
}
