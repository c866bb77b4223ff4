/*
 * Marks the value set audits as not covered: the test is ignored and holds no body.
 */
package com.lanbelor.audit.actors;

import org.junit.Ignore;
import org.junit.Test;

/**
 * SVS audits: the program builds no audit message of sharing value sets (ITI-48/60), so
 * there is nothing to check here.
 */
public class SVSTest {

	@Test
	@Ignore("the program builds no SVS audit message")
	public void test() {
	}
}
