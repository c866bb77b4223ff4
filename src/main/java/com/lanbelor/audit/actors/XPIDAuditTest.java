/*
 * Holds only an ignored, empty test, so JUnit reports it as skipped rather than passed.
 */
package com.lanbelor.audit.actors;

import org.junit.Ignore;
import org.junit.Test;

/**
 * XPID audits: the program builds no audit message of XAD-PID change management (ITI-64), so
 * there is nothing to check here.
 */
public class XPIDAuditTest {

	@Test
	@Ignore("the program builds no XPID audit message")
	public void test() {
	}
}
