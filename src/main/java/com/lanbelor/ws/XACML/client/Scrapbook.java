/*
 * A JUnit test that only prints one line to standard output.
 */
package com.lanbelor.ws.XACML.client;

import org.junit.Test;

public class Scrapbook {
	
	@Test
	public void a(){
		System.out.println("A");
	}

}
