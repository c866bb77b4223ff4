package com.lanbelor.codesystem.model;

import java.util.Iterator;

/** Iterates the configuration objects a filter selects. */
public interface IteratorCOB<T> extends Iterator<T>
{
	/** how many objects the iteration has in all (independent of the position) */
	int calculateCount();
}
