package com.melvitro.dto.base.delete;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.db.DBConnect;

import java.util.ArrayList;

/**
 * Called by DtoConnect.deleteTree before it deletes a DTO or the rows of a child type, so the
 * listener can do the delete itself (return false) or let it happen (return true).
 */
public interface DeleteListener
{
	/** called before the DTO is deleted by its primary key */
	public boolean deleteWithPk(DtoBase dto, DBConnect connect) throws Exception;

	/**
	 * called before the not loaded rows of a child type are deleted over their foreign key to the
	 * parent; childs are the loaded children of that type (may be null)
	 */
	public boolean deleteWithForeign(ArrayList childs, DtoBase parent, DBConnect connect) throws Exception;
}
