// Stand-in for the transport runtime's priority numbers (outside code that no registry serves): each
// priority is stored under its number.
package C;

import q.c_2;

public final class a_2 {
    public static c_2 b(int value) {
        c_2[] priorities = c_2.values();
        if (value < 0 || value >= priorities.length) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return priorities[value];
    }
}
