/*
 * Runs the tag corrections of one DsMappingGroupCfg against a data set, picking those whose
 * before-store flag equals the one given at construction.
 */
package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;

import org.dcm4che.data.Dataset;

/**
 * Applies the tag corrections of a mapping group to a data set: those meant for before the file
 * is written, or those for after.
 */
public class DsMapper {

	private DsMappingGroupCfg groupCfg;
	private final boolean beforeStore;

	public DsMapper(DsMappingGroupCfg groupCfg, boolean beforeStore) {
		this.groupCfg = groupCfg;
		this.beforeStore = beforeStore;
	}

	public void setNewMappingGroupCfg(DsMappingGroupCfg groupCfg) {
		this.groupCfg = groupCfg;
	}

	public void correctDs(Dataset ds, ArchiveLogMessage log) {
		// Corrections run in the group's list order; the group's filter is not evaluated here.
		for (DsMappingTagCfg t : groupCfg.getTagMappings())
			if (t.isBeforeStore() == beforeStore)
				t.correct(ds, log);
	}
}
