/*
 * Iterates a filtered copy of configuration objects: the constructor copies the accepted objects
 * once, and next walks that copy.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates the objects of a list (e.g. getChilds()) that the filter accepts (all without a
 * filter), cast to T.
 */
public class IteratorCOBImpl<T> implements IteratorCOB<T>
{
	private final List<CodeObject> items = new ArrayList<CodeObject>();
	private int pos = 0;

	public IteratorCOBImpl(List<? extends CodeObject> objects)
	{
		this(null, objects);
	}

	public IteratorCOBImpl(COBIteratorFilter filter, List<? extends CodeObject> objects)
	{
		// Later changes to the source list do not reach the iterator; a null list gives an empty
		// iteration.
		if (objects != null)
			for (CodeObject c : objects)
				if (filter == null || filter.matches(c))
					items.add(c);
	}

	public int calculateCount()
	{
		return items.size();
	}

	public boolean hasNext()
	{
		return pos < items.size();
	}

	@SuppressWarnings("unchecked")
	public T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		// The cast is unchecked, so an object of another type fails only where the caller uses it
		// as T.
		return (T) items.get(pos++);
	}
}
