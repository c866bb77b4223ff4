/*
 * Declares a text source with and without a parameter; subclasses compute the text on each call,
 * and nothing here holds state or caches a result.
 */
package com.lanbelor.configuration.abstrac;

/**
 * Base of the text loaders of the configuration editor: a loader named in a configuration key
 * supplies a text the editor shows for that key (for example the used disk space of a storage
 * container), computed when it is shown. The parameter is passed on by the editor, e.g. the value
 * of another key.
 */
public abstract class TextValueClass
{
	public abstract String getTextValue();

	public abstract String getTextValue(String parameter);
}
