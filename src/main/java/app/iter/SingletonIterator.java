/*
 * Iterates over exactly one item, which may be null. hasNext is true until next returns the item.
 * After that, next throws NoSuchElementException, and remove always throws.
 */
package app.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SingletonIterator implements Iterator
{
	
	private boolean consumed = false;
	private final Object item;
	
	public SingletonIterator(Object item)
	{
		this.item = item;
	}
	
	@Override
	public boolean hasNext()
	{
		return !consumed;
	}
	

	@Override
	public Object next()
	{
		if (consumed)
			throw new NoSuchElementException();
		consumed = true;
		return item;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Can not remove item from SingletonIterator.");
	}
	
}
