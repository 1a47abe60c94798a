package app.api;

/**
 * The UnsetValue object backs {@link ApiValue#UNSET};
 * both of its positions report -1
 */
final class UnsetValue implements ApiValue
{
	
	/*
	 * Package protected constructor
	 */
	UnsetValue()
	{
	}
	

	/**
	 * Both positions are fixed at -1, and the object holds no state.
	 */
	@Override
	public int getColumnNumber()
	{
		return -1;
	}

	@Override
	public int getLineNumber()
	{
		return -1;
	}
	
}
