/*
 * Checks DefaultSentinel's admission per key. The first canAccess gets run and the next four get
 * waiting. The sixth throws RequestOverLimitException with the key in brackets in its message.
 * Other keys are counted separately, and releasing as often as acquired removes the key's entry.
 */
package org.hw.sml.support.sentinel;

import static org.junit.Assert.*;

import org.hw.sml.support.sentinel.Sentinel.ExecutionHandler;
import org.junit.Test;

public class DefaultSentinelTest {
	@Test
	public void runsWaitsRefusesAndReleases() {
		DefaultSentinel sentinel = new DefaultSentinel();
		assertEquals(ExecutionHandler.run, sentinel.canAccess("k"));
		// Calls 2 to 5 are told to wait, so one running caller plus four waiting callers is the
		// limit.
		for (int i = 2; i <= 5; i++)
			assertEquals(ExecutionHandler.waiting, sentinel.canAccess("k"));
		assertEquals(ExecutionHandler.waiting, sentinel.getCurrentExecutionHandler("k"));
		try {
			sentinel.canAccess("k");
			fail();
		} catch (RequestOverLimitException e) {
			assertTrue(e.getMessage().contains("[k]"));
		}
		assertEquals(ExecutionHandler.run, sentinel.canAccess("other"));
		// Six releases, one more than the five admitted calls; afterwards the key has no entry and
		// reports run again.
		for (int i = 0; i < 6; i++)
			sentinel.release("k");
		assertNull(sentinel.get("k"));
		assertEquals(ExecutionHandler.run, sentinel.getCurrentExecutionHandler("k"));
	}
}
