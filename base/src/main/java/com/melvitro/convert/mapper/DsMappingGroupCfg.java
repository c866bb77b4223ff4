/*
 * Holds a name, an optional filter and an ordered list of tag corrections, and logs them at finest
 * level.
 */
package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

/**
 * A named group of data set corrections, applied to the data sets its filter matches (all, if it
 * has none).
 */
public class DsMappingGroupCfg {

	private final String name;
	private final DsMappingFilter dsFilterForGroup;
	/**
	 * Insertion order is the order in which DsMapper applies the corrections.
	 */
	private final ArrayList<DsMappingTagCfg> tagMappings = new ArrayList<DsMappingTagCfg>();

	public DsMappingGroupCfg(String name, DsMappingFilter dsFilterForGroup) {
		this.name = name;
		this.dsFilterForGroup = dsFilterForGroup;
	}

	public String getName() {
		return name;
	}

	/** the filter, or null for all data sets */
	public DsMappingFilter getDsFilterForGroup() {
		return dsFilterForGroup;
	}

	public void addDsTagMapping(DsMappingTagCfg tag) {
		tagMappings.add(tag);
	}

	/**
	 * Returns the live list, not a copy; adding through it changes the group.
	 */
	public ArrayList<DsMappingTagCfg> getTagMappings() {
		return tagMappings;
	}

	public void logSettings(ArchiveLogMessage log) {
		// The filter part is omitted when there is none.
		log.addFinest("DsMappingGroupCfg " + name + (dsFilterForGroup != null ? " filter " + dsFilterForGroup : ""));
		for (DsMappingTagCfg t : tagMappings)
			t.logSettings(log);
	}
}
