package com.lanbelor.proxy.cache.transaction;

/**
 * <code>TransactionCacheElement</code> stores Elements for the individual transaction by encapsulation. 
 * 
 * 
 * @param <A> various types cached by individual transaction 
 */
public class TransactionCacheElement<A>
{
	/**
	 * Wraps one cached value, so an entry can hold null and its value can be replaced through
	 * setElem.
	 */
	private A elem = null;

	/**
	 * create new CacheElement for the Process
	 * @param elem the elem as the TYPE of the generic
	 */
	public TransactionCacheElement(A elem)
	{
		this.elem = elem;
	}
	
	/**
	 * get element from TYPE A
	 * @return A
	 */
	public A getElem()
	{
		return elem;
	}

	/**
	 * set new element as TYPE A
	 * @param elem A
	 */
	public void setElem(A elem)
	{
		this.elem = elem;
	}


}
