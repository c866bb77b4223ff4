/*
 * A singleton mapper for the archive code maps, created eagerly when the class loads; the static
 * getCodeMapper forwards to the inherited lazy getMapper.
 */
package com.lanbelor.xds.codes.mapping;

/**
 * The code maps of the archive and the forward queue (<code>&lt;configdir&gt;/codemaps/archive/</code>):
 * FQ_DEFAULT_CFG, SOP class and transfer syntax lists, worklist matching ...
 */
public class ArchiveCodeMapper extends BaseCodeMapper
{
	private static final ArchiveCodeMapper instance = new ArchiveCodeMapper();

	private ArchiveCodeMapper()
	{
		// Maps come from codemaps/archive, and relative paths resolve against the configuration
		// folder itself.
		super("archive", null);
	}

	public static ArchiveCodeMapper instance()
	{
		return instance;
	}

	/**
	 * @return the current archive code maps
	 */
	public static CodeMapper getCodeMapper()
	{
		return instance.getMapper();
	}
}
