/*
 * A callback that is applied to one Header and may throw ValidationException.
 */
package app.protocol;

public interface Visitor
{
	
	void apply(final Header header) throws ValidationException;
	
}
