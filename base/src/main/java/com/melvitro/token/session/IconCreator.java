/*
 * Looks up the icon container folder: getIconContainer reads the IconContainer entry of the
 * PropFiles code map and only then asks ArchiveCodeMapper for the file. It returns null when the
 * entry is missing or blank.
 */
package com.melvitro.token.session;

import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.BaseCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;

import java.io.File;

/**
 * Where the icons (preview images) of stored series are kept: the folder "IconContainer" of the
 * archive code maps' PropFiles. Without that setting icons live in the series folders and there is
 * no separate container.
 */
public class IconCreator {

	private IconCreator() {
	}

	/** the icon container, or null if none is configured */
	public static File getIconContainer() {
		CodeMap props = ArchiveCodeMapper.getCodeMapper().getCodeMap(BaseCodeMapper.PROP_FILES);
		String v = props == null ? null : props.getCIValue("IconContainer", null);
		// Blank counts as unset: whitespace returns null, just like a missing key.
		if (v == null || v.trim().length() == 0)
			return null;
		return ArchiveCodeMapper.instance().getPropFile("IconContainer");
	}
}
