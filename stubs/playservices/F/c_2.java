// Stand-in for Google Play services' feature (outside code that no registry serves).
package F;

public class c_2 {
}
