/*
 * A final, empty public subclass of AbstractSealed, so no class can extend it further.
 */
package app.internal;

public final class SealedImpl extends app.internal.AbstractSealed
{
	
}
