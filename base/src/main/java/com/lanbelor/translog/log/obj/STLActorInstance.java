/*
 * A string value tagged as the actor instance; STL accepts null when there is no instance.
 */
package com.lanbelor.translog.log.obj;

/**
 * The instance of an actor (e.g. the proxy service name or "calling-&gt;called" AE titles) an STL
 * is written for.
 */
public class STLActorInstance extends StringValue {

	public STLActorInstance(String instance) {
		super(STLTag.TAG_ACTOR_INSTANCE, instance);
	}
}
