// Stand-in for Google Play services' API options (outside code that no registry serves).
package G;

public class a_2 {
}
