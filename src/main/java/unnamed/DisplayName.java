/*
 * Holds a label text, which may be null, and returns it unchanged from toString.
 */
package unnamed;

public final class DisplayName {
    private String name;

    public DisplayName(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
