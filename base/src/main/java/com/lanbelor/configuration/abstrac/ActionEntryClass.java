package com.lanbelor.configuration.abstrac;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * Base of the actions of the configuration editor: an action named in a configuration entry runs
 * when the user starts it there (for example "reload the label files").
 */
public abstract class ActionEntryClass
{
	/**
	 * @param sessionID the editor session of the user who started the action
	 * @param entry the configuration entry the action belongs to
	 * @return the message shown to the user; null if the action failed
	 */
	public abstract String action(String sessionID, ConfigEntry entry) throws Exception;
}
