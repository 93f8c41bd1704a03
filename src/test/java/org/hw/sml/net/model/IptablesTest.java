/*
 * Builds Iptables from a rule text and checks each query against it. The queries cover client
 * addresses for input accept and reject, target address and port for output accept, reject and
 * force, allowed and rejected users, per-user flow sleeps, meta values and the allow-times filter.
 * The first test puts every rule kind into one text. The second checks what happens when a kind of
 * rule is absent, and that a bad mask is refused.
 */
package org.hw.sml.net.model;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class IptablesTest {
	private static final String RULES = "# access rules\n"
			+ "input accept 10.0.0.0/8,192.168.1.10-192.168.1.20\n" // a short line, skipped
			+ "input accept 10.0.0.0/8,192.168.1.10-192.168.1.20 *|input reject 10.1.1.1 *\n"
			+ "output accept 172.16.0.1 8000-8080,9000\n"
			+ "output reject * 22\n"
			+ "output force 127.0.0.1 6379\n"
			+ "user on aa,bb cc\n"
			+ "flowup on aa,bb 20\n"
			+ "flowdown on cc 5\n"
			+ "meta on timeout 30\n"
			+ "meta off ignored 1\n"
			+ "meta on allow-times 0 0 0 1 1 ?:aa,cc";

	@Test
	public void appliesEveryKindOfRule() {
		Iptables it = new Iptables(RULES);
		assertTrue(it.accept("10.200.3.4"));
		assertTrue(it.accept("192.168.1.15"));
		assertFalse(it.accept("192.168.1.21"));
		assertFalse(it.accept("not-an-ip"));
		assertTrue(it.reject("10.1.1.1"));
		assertFalse(it.reject("10.1.1.2"));
		assertTrue(it.acceptTarget("172.16.0.1", 8080));
		assertTrue(it.acceptTarget("172.16.0.1", 9000));
		// 8081 falls between the 8000-8080 range and the single port 9000, so the port list does
		// not admit it.
		assertFalse(it.acceptTarget("172.16.0.1", 8081));
		assertTrue(it.rejectTarget("8.8.8.8", 22));
		assertFalse(it.rejectTarget("8.8.8.8", 23));
		assertTrue(it.force("127.0.0.1", 6379));
		assertFalse(it.force("127.0.0.1", 6380));
		assertEquals(Arrays.asList("aa", "bb"), it.getAllowUsers());
		assertEquals(Arrays.asList("cc"), it.getRejectUsers());
		assertEquals(20, it.getFlowRateUpSleep("bb"));
		// -1 means no flow rule applies: cc has only a flowdown rule, and a null user matches
		// none.
		assertEquals(-1, it.getFlowRateUpSleep("cc"));
		assertEquals(5, it.getFlowRateDownSleep("cc"));
		assertEquals(-1, it.getFlowRateDownSleep(null));
		// The meta key matches regardless of case, and the "meta off" line is not applied, so the
		// caller's default 10L comes back.
		assertEquals(Integer.valueOf(30), it.getMeta("TIMEOUT", 10, Integer.class));
		assertEquals(Long.valueOf(10), it.getMeta("ignored", 10L, Long.class));
		// Outside the allow-times window, only the users listed after "?:" pass the meta filter;
		// bb is not in "aa,cc".
		assertFalse(it.metaFilter("bb"));
		assertTrue(it.metaFilter("cc"));
	}

	@Test
	public void withoutAcceptRulesEverybodyIsAcceptedAndInsideAllowTimesEverybodyPasses() {
		Iptables it = new Iptables("input reject * *|output accept * *|meta on allow-times * * * * * ?:aa");
		// With no input accept rule every address is accepted, and "*" makes the reject rule match
		// every address too.
		assertTrue(it.accept("1.2.3.4"));
		assertTrue(it.reject("1.2.3.4"));
		assertTrue(it.acceptTarget("1.2.3.4", 1));
		assertTrue(it.metaFilter("zz"));
		// With no allow-times rule at all, every user passes.
		assertTrue(new Iptables("").metaFilter("zz"));
		try {
			// A /33 mask is longer than 32 bits; the exception is expected by the first accept
			// call at the latest.
			new Iptables("input accept 10.0.0.1/33 *").accept("8.8.8.8");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
