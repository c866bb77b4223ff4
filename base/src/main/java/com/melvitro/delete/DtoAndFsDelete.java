/*
 * Removes archive objects from the database together with their folders or files on disk, looking
 * each one up by its UID through parameterized queries built from the DtoTableDef columns of
 * DtoCreatorFacArchive. Every public method runs as one Job inside run, which opens a DtoConnect,
 * passes it to the job and always removes it afterwards, so all helpers of a call share that one
 * connection object. The helpers resolve a UID to a primary key (first, studyPk), list child keys
 * (pks) and map a series key to its file location folders (seriesDirs). Files and folders go
 * before the rows, and the row delete is done by DtoConnect.deleteTree on a DTO holding only the
 * primary key.
 */
package com.melvitro.delete;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.study.StudyDto;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes stored objects from the database and their files from the store containers: an
 * instance (its file in each file location of its series), a study (its series folders), and
 * series or studies left empty. The DTO given names the object by its UID. An object not in the
 * database fails with a message starting "dto for delete not found".
 */
public class DtoAndFsDelete {

	private final ArchiveLogMessage log;
	/**
	 * Used only in the log text; it does not change what is deleted.
	 */
	private final int level;

	/**
	 * @param level the level deleted (2 study, 4 series, 6 instance), for the log
	 */
	public DtoAndFsDelete(ArchiveLogMessage log, int level) {
		this.log = log;
		this.level = level;
	}

	/** Deletes the instance (by SOP instance UID) and its files. */
	public void deleteTree(InstanceDto dto) throws Exception {
		run(c -> {
			DtoTableDef ins = DtoCreatorFacArchive.INSTANCE;
			// Column 0 is the primary key and column 1 is the column that pks matches against a
			// series key in deleteSeriesIfEmpty, so row[1] is passed on as the series key of the
			// instance.
			String[] row = first(c, "SELECT " + ins.getColumn(0) + ", " + ins.getColumn(1) + " FROM " + ins.getTable() + " WHERE "
					+ ins.getColumn(6) + " = ?", dto.getSopInstanceUID());
			if (row == null)
				throw new Exception("dto for delete not found: instance " + dto.getSopInstanceUID());
			// The file is named by the SOP instance UID in each folder of the series; a missing
			// file is passed over, and a failing delete throws before any database row is touched.
			for (File dir : seriesDirs(c, row[1])) {
				File f = new File(dir, dto.getSopInstanceUID());
				if (f.exists() && !f.delete())
					throw new Exception("unable to delete file " + f);
				log.addInfo("DtoAndFsDelete deleted file " + f);
			}
			// A fresh DTO carrying only the primary key is handed to deleteTree, so the caller's
			// DTO is left unchanged.
			InstanceDto d = new InstanceDto();
			d.initDtoValue(0, row[0]);
			c.deleteTree(d, null);
			log.addInfo("DtoAndFsDelete (level " + level + ") deleted instance " + dto.getSopInstanceUID());
		});
	}

	/** Deletes the study (by study instance UID) with its series, instances and folders. */
	public void deleteTree(StudyDto dto) throws Exception {
		run(c -> {
			String pk = studyPk(c, dto.getStudyUID());
			// The folders of every series of the study are removed first; the database rows follow
			// in one deleteTree on the study key.
			for (String serPk : pks(c, DtoCreatorFacArchive.SERIES, 1, pk))
				for (File dir : seriesDirs(c, serPk))
					deleteDir(dir);
			StudyDto d = new StudyDto();
			d.initDtoValue(0, pk);
			c.deleteTree(d, null);
			log.addInfo("DtoAndFsDelete (level " + level + ") deleted study " + dto.getStudyUID());
		});
	}

	/** Deletes the series (by series instance UID) if no instance is left in it. */
	public void deleteSeriesIfEmpty(String seriesUID) throws Exception {
		run(c -> {
			DtoTableDef ser = DtoCreatorFacArchive.SERIES;
			String[] row = first(c, "SELECT " + ser.getColumn(0) + " FROM " + ser.getTable() + " WHERE " + ser.getColumn(4) + " = ?", seriesUID);
			if (row == null)
				throw new Exception("dto for delete not found: series " + seriesUID);
			// Any instance row still pointing to the series key ends the job without change.
			if (!pks(c, DtoCreatorFacArchive.INSTANCE, 1, row[0]).isEmpty())
				return;
			for (File dir : seriesDirs(c, row[0]))
				deleteDir(dir);
			DtoBase d = ser.getDto();
			d.initDtoValue(0, row[0]);
			c.deleteTree(d, null);
			log.addInfo("DtoAndFsDelete deleted empty series " + seriesUID);
		});
	}

	/** Deletes the study (by study instance UID) if no series is left in it. */
	public void deleteStudyIfEmpty(String studyUID) throws Exception {
		run(c -> {
			String pk = studyPk(c, studyUID);
			// Only the rows are deleted here; no folder is touched.
			if (!pks(c, DtoCreatorFacArchive.SERIES, 1, pk).isEmpty())
				return;
			StudyDto d = new StudyDto();
			d.initDtoValue(0, pk);
			c.deleteTree(d, null);
			log.addInfo("DtoAndFsDelete deleted empty study " + studyUID);
		});
	}

	// ------------------------------------------------------------------ helpers

	private interface Job {
		void run(DtoConnect c) throws Exception;
	}

	/**
	 * The connection is removed in finally, so it is released also when the job throws, e.g. on
	 * "dto for delete not found".
	 */
	private void run(Job job) throws Exception {
		DtoConnect c = new DtoConnect();
		try {
			c.create();
			job.run(c);
		} finally {
			c.remove();
		}
	}

	private static String studyPk(DtoConnect c, String uid) throws Exception {
		DtoTableDef sty = DtoCreatorFacArchive.STUDY;
		String[] row = first(c, "SELECT " + sty.getColumn(0) + " FROM " + sty.getTable() + " WHERE " + sty.getColumn(2) + " = ?", uid);
		if (row == null)
			throw new Exception("dto for delete not found: study " + uid);
		return row[0];
	}

	/**
	 * Returns the primary keys of all rows of def whose field fkField equals parentPk, read on the
	 * connection of def's group; an empty list means no child rows.
	 */
	private static List<String> pks(DtoConnect c, DtoTableDef def, int fkField, String parentPk) throws Exception {
		List<String> l = new ArrayList<String>();
		Connection con = c.getConnection(def.getGroupIndex());
		PreparedStatement st = con.prepareStatement("SELECT " + def.getColumn(0) + " FROM " + def.getTable() + " WHERE " + def.getColumn(fkField) + " = ?");
		try {
			st.setString(1, parentPk);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				l.add(rs.getString(1));
		} finally {
			st.close();
		}
		return l;
	}

	/** folders of the file locations of a series */
	private static List<File> seriesDirs(DtoConnect c, String serPk) throws Exception {
		// Each file location row gives a folder from column 2 as parent path and column 3 as
		// child, e.g. "/store" and "ab/cd" give /store/ab/cd; a row with either part null is
		// skipped.
		DtoTableDef fl = DtoCreatorFacArchive.FILE_LOCATION;
		List<File> l = new ArrayList<File>();
		Connection con = c.getConnection(fl.getGroupIndex());
		PreparedStatement st = con.prepareStatement("SELECT " + fl.getColumn(2) + ", " + fl.getColumn(3) + " FROM " + fl.getTable() + " WHERE " + fl.getColumn(1) + " = ?");
		try {
			st.setString(1, serPk);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				if (rs.getString(1) != null && rs.getString(2) != null)
					l.add(new File(rs.getString(1), rs.getString(2)));
		} finally {
			st.close();
		}
		return l;
	}

	/**
	 * Runs a one-parameter query on the connection of the archive group and returns the first
	 * row's columns as strings, or null when no row matches; further rows are ignored.
	 */
	private static String[] first(DtoConnect c, String sql, String value) throws Exception {
		Connection con = c.getConnection(DtoCreatorFacArchive.GROUP);
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, value);
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				return null;
			// The array length follows the select list, so callers index it in the order they
			// wrote their columns.
			String[] r = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = rs.getString(i + 1);
			return r;
		} finally {
			st.close();
		}
	}

	/**
	 * Deletes only the direct entries of the folder and then the folder itself; listFiles gives
	 * null when dir is not a readable folder, and then only the folder delete is tried.
	 */
	private void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		dir.delete();
		log.addInfo("DtoAndFsDelete deleted folder " + dir);
	}
}
