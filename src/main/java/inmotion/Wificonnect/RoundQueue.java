/*
 * A fixed-size circular FIFO. head is the oldest slot and realSize counts the entries, so the next
 * free slot is derived from the two. It is used as the bounded frame queue of each receive port.
 */
package inmotion.Wificonnect;

import java.io.Serializable;

public class RoundQueue<T> implements Serializable{
	private static final long serialVersionUID = -873109114121357176L;
	
	private T[] queue;
	private int head = 0;
	private int tail = 0;
	private int realSize = 0;
	
	@SuppressWarnings("unchecked")
	public RoundQueue(int initialCapacity) {
		// A capacity of zero or less becomes 10.
		queue  = (T[])new Object[(initialCapacity <=0)?10:initialCapacity];
	}
	
	/**
	 * Returns false when full and never overwrites, so the caller must drop an element first.
	 */
	public boolean addLast(T element) {		
		if (isFull()) {
			return false;
		}
		// Example: with capacity 4, head 3 and size 2, the new element goes into slot 1.
		tail = (head + realSize)%(queue.length);
		queue[tail] = element;
		realSize++;
		return true;		
	}
	
	public T removeFirst() {	
		if (isEmpty()) {
			return null;
		}
		T pitem = queue[head];
		// Clearing the slot lets the removed element be garbage-collected.
		queue[head] = null;
		head = (head + 1)%queue.length;
		realSize--;
		return pitem;
	}
	
	public int realSize() {
		return realSize;
	}
	
	public boolean isEmpty() {
		return realSize() == 0;
	}
	
	public boolean isFull() {
		return realSize() == queue.length;
	}
	
	public void clear() {
		while (!isEmpty()) {
			removeFirst();
		}		
	}	
	
	public T get(int idx) {
		if (idx >= 0 && idx < realSize) {
			// idx counts from the oldest element, not from array slot 0.
			return queue[(head + idx)%queue.length];
		}
		return null;
	}
	
	public int indexOf(T key) {
		if(key != null) {
			for(int i=0; i<=realSize()-1; i++) {
				if(key.equals(queue[(head + i)%queue.length])) return i;
			} 
		}
		return -1;
	}
}
