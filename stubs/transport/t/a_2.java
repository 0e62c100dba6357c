// Stand-in for the transport runtime's event (outside code that no registry serves).
package t;

public abstract class a_2 {
}
