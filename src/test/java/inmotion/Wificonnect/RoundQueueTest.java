/*
 * Checks RoundQueue as a fixed-capacity ring buffer: first-in first-out order across the wrap, a
 * refused addLast when full, get and indexOf counting from the head, and null from an empty queue.
 */
package inmotion.Wificonnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundQueueTest {
	@Test
	public void keepsFirstInFirstOutAcrossTheWrap() {
		RoundQueue<String> queue = new RoundQueue<String>(3);
		queue.addLast("a");
		queue.addLast("b");
		assertEquals("a", queue.removeFirst());
		queue.addLast("c");
		queue.addLast("d");
		// Capacity 3 already holds b, c and d, so e is refused with false and not stored.
		assertFalse(queue.addLast("e"));

		// b, c, d: d sits in slot 0, but positions count from the head
		assertEquals("b", queue.get(0));
		assertEquals("d", queue.get(2));
		assertNull(queue.get(3));
		assertEquals(2, queue.indexOf("d"));
		assertEquals(-1, queue.indexOf("a"));

		queue.clear();
		assertTrue(queue.isEmpty());
		assertNull(queue.removeFirst());
	}
}
