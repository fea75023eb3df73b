package org.alnora.simpleimpl.utils;

/**
 * 
 * Abstract class implementing a chainee.
 * They are daisychained.
 * Subclasses implement chainees for specific objects.
 * 
 */
public abstract class ChainItem<T> {

	/**
	 * the next item in the chain
	 */
	private T next;
	
	/**
	 * Gets the next item in the chain
	 * @return the next chain item
	 */
	public T getNext(){
		return next;
	}
	

	/**
	 * Sets the next item in the chain
	 * @param newNext the next chain item
	 */
	public synchronized void setNext(T newNext){
		// Only the setter is synchronized; getNext is not, so a reader on another thread gets no
		// visibility guarantee from this lock.
		next=newNext;
	}
	
	
}
