/*
 * Declares the two labeled-value sources a loader must supply and derives the plain value lists
 * from them by taking the second element of each pair, so a subclass needs to implement only the
 * labeled forms. toLabeledMultiValues helps a subclass that has only plain values build pairs
 * whose label equals the value.
 */
package com.lanbelor.configuration.abstrac;

/**
 * Base of the value loaders of the configuration editor: a loader named in a configuration key
 * supplies the values the editor offers for that key (for example all AE titles or all configured
 * SSL settings). A labeled value is a pair {label, value}; the editor shows the label and stores
 * the value. Subclasses supply the labeled values, with and without a parameter (the parameter is
 * passed on by the editor, e.g. the value of another key); the plain value lists are derived from
 * them unless a subclass supplies them itself.
 */
public abstract class MultiValueClass
{
	public abstract String[][] getLabeledMultiValues();

	public abstract String[][] getLabeledMultiValues(String parameter);

	/**
	 * @return the values (second column) of {@link #getLabeledMultiValues()}
	 */
	public String[] getMultiValues()
	{
		return toValues(getLabeledMultiValues());
	}

	/**
	 * @return the values (second column) of {@link #getLabeledMultiValues(String)}
	 */
	public String[] getMultiValues(String parameter)
	{
		return toValues(getLabeledMultiValues(parameter));
	}

	/**
	 * @return one pair {value, value} per value: each value is its own label; null for null
	 */
	protected String[][] toLabeledMultiValues(String[] values)
	{
		if (values == null)
			return null;
		String[][] labeled = new String[values.length][];
		for (int i = 0; i < values.length; i++)
			labeled[i] = new String[] { values[i], values[i] };
		return labeled;
	}

	private static String[] toValues(String[][] labeled)
	{
		// A null from the subclass passes through as null, not as an empty array.
		if (labeled == null)
			return null;
		String[] values = new String[labeled.length];
		for (int i = 0; i < labeled.length; i++)
			values[i] = labeled[i][1];
		return values;
	}
}
