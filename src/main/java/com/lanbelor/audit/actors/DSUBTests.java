/*
 * Holds one empty test marked ignored, so JUnit reports it as skipped and checks nothing.
 */
package com.lanbelor.audit.actors;

import org.junit.Ignore;
import org.junit.Test;

/**
 * DSUB audits: the program builds no audit message of document metadata subscription (ITI-52/53/54), so
 * there is nothing to check here.
 */
public class DSUBTests {

	@Test
	@Ignore("the program builds no DSUB audit message")
	public void test() {
	}
}
