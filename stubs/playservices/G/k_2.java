// Stand-in for Google Play services' API (outside code that no registry serves).
package G;

public class k_2 {
}
