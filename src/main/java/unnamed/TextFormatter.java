/*
 * Declares two string transforms: single text, and first-plus-last name.
 */
package unnamed;

public interface TextFormatter {

    String transform(String t);

    String transform(String firstName, String lastName);
}
