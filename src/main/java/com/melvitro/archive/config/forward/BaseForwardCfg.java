/*
 * Holds the forward group name for subclasses to share: the constructor sets it in a protected
 * field and a setter can change it.
 */
package com.melvitro.archive.config.forward;

/**
 * Base of the forward group configurations: the name of the forward group.
 */
public class BaseForwardCfg {

	protected String groupName;

	public BaseForwardCfg(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
