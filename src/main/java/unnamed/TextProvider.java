/*
 * Returns text for a description string.
 */
package unnamed;

public interface TextProvider
{
	CharSequence getText(String description);
}
