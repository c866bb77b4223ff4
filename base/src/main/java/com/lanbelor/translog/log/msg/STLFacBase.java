/*
 * Fixes the type, device, actor and actor instance of one service once, so that create needs only
 * the action and subject of each new record. Subclasses implement newSTL to build their own STL
 * class from these six values.
 */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActorInstance;

/**
 * Base of the factories that make the STLs of a service: it holds the type, device, actor and
 * actor instance and makes an STL per action.
 *
 * @param <T> the STL class made
 */
public abstract class STLFacBase<T extends STL> {

	private final String type;
	private final String device;
	private final String actor;
	private final STLActorInstance instance;

	protected STLFacBase(String type, String device, String actor, STLActorInstance instance) {
		this.type = type;
		this.device = device;
		this.actor = actor;
		this.instance = instance;
	}

	/**
	 * @return a new STL of this service for the action
	 */
	public T create(STLAction action, String subject) {
		return newSTL(type, device, actor, instance, action, subject);
	}

	/**
	 * Gets the stored identity plus the per-call action and subject; the instance may be null, as
	 * the STL constructor allows.
	 */
	protected abstract T newSTL(String type, String device, String actor, STLActorInstance instance, STLAction action,
			String subject);
}
