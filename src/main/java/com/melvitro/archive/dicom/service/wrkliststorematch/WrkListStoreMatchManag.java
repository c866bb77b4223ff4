/*
 * Fetches worklist entries once, at construction, and copies values from the first entry into
 * store datasets. The constructor runs the C-FIND through WrkListStoreMatchScu and keeps entry 0
 * as wrklistRefDs. mapWrklistToStore then returns the store dataset untouched when nothing was
 * found; otherwise mapDs writes, for each configured mapping, the worklist value read by
 * getWrkListValue at the store path. Values are copied as read, with no tag matrix applied.
 */
package com.melvitro.archive.dicom.service.wrkliststorematch;

import com.lanbelor.dicom.service.scu.base.BaseScu;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.melvitro.archive.config.aesettings.WrklistStoreMatchingCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;

public class WrkListStoreMatchManag {
	private WrkListStoreMatchScu wrklistScu = null;
	/**
	 * Null when the worklist query returned no entries; mapWrklistToStore checks it before any
	 * read.
	 */
	private Dataset wrklistRefDs = null;
	private ArchiveLogMessage l = null;
	private WrklistStoreMatchingCfg cfg = null;
	
	public WrkListStoreMatchManag(final DcmSrvCfg srvCfg, final String callingAet, final WrklistStoreMatchingCfg cfg, final Dataset storeDs, final ArchiveLogMessage l)
			throws Exception {
		this.l = l;
		this.cfg = cfg;
		wrklistScu = new WrkListStoreMatchScu(srvCfg.getDcmSrvSocketFac(), srvCfg.getConnectSettings(), cfg, l);
		// init the find to wrklist
		final ArrayList<Dataset> result = wrklistScu.doCFind(callingAet);
		// the first returned entry is used as reference
		l.info("WrkListStoreMatchManag found '" + result.size() + "' entries in worklist");
		if (result.size() > 0) {
			wrklistRefDs = result.get(0);
		}
	}
	
	public Dataset mapWrklistToStore(final Dataset storeDs) throws Exception {
		if (wrklistRefDs == null) {
			l.fine("WrkListStoreMatchManag - wrklistRefDs is NULL, return original storeDs");
			return storeDs;
		} else {
			return mapDs(storeDs);
		}
		
	}
	
	private Dataset mapDs(final Dataset storeDs) throws Exception {
		// Dataset dumps happen only when mapping logging is enabled in the configuration and the
		// log accepts the finest level.
		if (cfg.isLogMapping() && (l.shouldLogFinest())) {
			l.finest("WrkListStoreMatchManag mapDs - Original incoming store dataset :");
			l.finest(Util.getDsDump(storeDs, l, Level.FINEST).toString());
		}
		// Each mapping's key is a comma-separated path into the worklist entry, and its value is
		// the path to write in storeDs.
		final Iterator<Map.Entry<String, CodeItem>> it = cfg.getWrklistToStoreMapping().entrySet().iterator();
		while (it.hasNext()) {
			
			final CodeItem ci = it.next().getValue();
			final String[] tagsWrklist = ci.getKey().split(",");
			final String valueWrklist = getWrkListValue(tagsWrklist);
			final String tags[] = ci.getValue().split(",");
			// if more than one part, iterate through the tags and use ds if present, if not create empty attribues
			Dataset usedDs = storeDs;
			if (tags.length > 1) {
				for (int i = 0; i < tags.length - 1; i++) {
					final int tagSq = Tags.forName(tags[i]);
					DcmElement elem = usedDs.get(tagSq);
					// A store sequence that is missing or has no item is created with one empty
					// item to hold the value.
					if (elem == null || elem.getItem() == null) {
						usedDs.putXX(tagSq);
						elem = usedDs.get(tagSq);
						usedDs = BaseScu.getOf().newDataset();
						elem.addItem(usedDs);
					} else {
						usedDs = elem.getItem();
					}
				}
			}
			final int tag = Tags.forName(tags[tags.length - 1]);
			if (l.shouldLogFine()) {
				final String oldValue = usedDs.getString(tag);
				l.fine("WrkListStoreMatchManag mapDs - mapWrklistValue '" + valueWrklist + "'(" + ci.getKey() + ") TO CStore DS (" + ci.getValue() + "), oldStore value :"
						+ oldValue);
			}
			
			// storeDs is modified in place, and the value written is null when the worklist path
			// ran into a missing sequence.
			usedDs.putXX(Tags.forName(tags[tags.length - 1]), valueWrklist);
			
		}
		if (cfg.isLogMapping() && (l.shouldLogFinest())) {
			l.finest("WrkListStoreMatchManag mapDs - Mapped outgoing store dataset :");
			l.finest(Util.getDsDump(storeDs, l, Level.FINEST).toString());
		}
		return storeDs;
	}
	
	/**
	 * Follows the first item of each sequence along the path and returns null as soon as a
	 * sequence is missing or empty. wrklistRefDs must be non-null, which mapWrklistToStore ensures
	 * before calling mapDs.
	 */
	private String getWrkListValue(final String tags[]) {
		// use the worklist ds as initial for ds reference path
		Dataset usedDs = wrklistRefDs;
		// if more than one part, iterate through the tags and use ds if present, if not return
		if (tags.length > 1) {
			for (int i = 0; i < tags.length - 1; i++) {
				final int tagSq = Tags.forName(tags[i]);
				final DcmElement elem = usedDs.get(tagSq);
				if (elem == null || elem.getItem() == null) {
					return null;
				} else {
					usedDs = elem.getItem();
				}
			}
		}
		return usedDs.getString(Tags.forName(tags[tags.length - 1]));
	}
	
}
