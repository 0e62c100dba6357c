// Stand-in for Google Play services' API key (outside code that no registry serves).
package G;

public class d_2 {
}
