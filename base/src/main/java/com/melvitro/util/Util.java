package com.melvitro.util;

import com.lanbelor.util.base.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * File helpers of the archive, as instance methods. The directory walks and deletes are those of
 * the util part's {@link Utilities}.
 */
public class Util {

	/**
	 * Adds every file below dir (recursively) that the filter accepts; a plain file is added
	 * itself. Directories are walked whatever the filter says about them.
	 *
	 * @return the same list
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList convertDirToList(File dir, ArrayList list, FileFilter filter) {
		if (!dir.isDirectory()) {
			if (filter == null || filter.accept(dir))
				list.add(dir);
			return list;
		}
		File[] files = dir.listFiles();
		if (files == null)
			return list;
		for (File f : files) {
			if (f.isDirectory())
				convertDirToList(f, list, filter);
			else if (filter == null || filter.accept(f))
				list.add(f);
		}
		return list;
	}

	/**
	 * Deletes everything in dir, then dir and its parents as long as they are empty.
	 *
	 * @return the files that could not be deleted
	 */
	public DeleteInfo deleteAllFilesAndParentsIfEmpty(File dir) {
		DeleteInfo deleteInfo = new DeleteInfo();
		Utilities.deleteAllFromDir(dir, deleteInfo);
		Utilities.deleteDirAndParentsDirsIfEmpty(dir, deleteInfo);
		return deleteInfo;
	}

	/**
	 * Deletes dir and then its parents as long as they are empty.
	 */
	public DeleteInfo deleteDirAndParentsDirsIfEmpty(File dir, DeleteInfo deleteInfo) {
		if (deleteInfo == null)
			deleteInfo = new DeleteInfo();
		Utilities.deleteDirAndParentsDirsIfEmpty(dir, deleteInfo);
		return deleteInfo;
	}

	/**
	 * @return the values of the map
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList mapToList(HashMap map) {
		return Utilities.mapToList(map);
	}
}
