/*
 * Bundles what a store call needs: the area, the object, its SDSFsBehavior codes, the group
 * behavior, the id and whether replacing is allowed. The two constructors default different
 * fields. The first takes a group behavior and keeps overwrite on. The second takes the overwrite
 * flag and keeps the local-only group behavior. toString logs the class name of the object, not
 * the object itself.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.GroupDistributionBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Stores an object in an area under an id (null: a new id is made). An object already stored under
 * the id is replaced, unless the request forbids it.
 */
public class SDSStoreRq extends EhrRequestBase
{
	private static final long serialVersionUID = 8124722907786531450L;

	private SDSArea dataStoreArea;
	/**
	 * Transient: the object is left out of the serialized request and is null after
	 * deserialization.
	 */
	private transient Object storeObj;
	private SDSFsBehavior fsBehavior;
	/**
	 * Local only by default; this stays in effect when the first constructor gets null, and always
	 * with the second constructor, which sets no group behavior.
	 */
	private GroupDistributionBehavior groupBehavior = new GroupDistributionBehavior(GroupDistributionBehavior.groupBeaviorLocalOnly);
	private String storeID;
	/**
	 * True by default; only the second constructor or setOverwrite can turn it off.
	 */
	private boolean overwrite = true;

	public SDSStoreRq(SDSArea dataStoreArea, Object storeObj, SDSFsBehavior fsBehavior, GroupDistributionBehavior groupBehavior, String storeID)
	{
		this.dataStoreArea = dataStoreArea;
		this.storeObj = storeObj;
		this.fsBehavior = fsBehavior;
		if (groupBehavior != null)
			this.groupBehavior = groupBehavior;
		this.storeID = storeID;
	}

	/**
	 * @param overwrite whether an object already stored under the id may be replaced
	 */
	public SDSStoreRq(SDSArea dataStoreArea, Object storeObj, SDSFsBehavior fsBehavior, String storeID, boolean overwrite)
	{
		this.dataStoreArea = dataStoreArea;
		this.storeObj = storeObj;
		this.fsBehavior = fsBehavior;
		this.storeID = storeID;
		this.overwrite = overwrite;
	}

	public SDSArea getDataStoreArea() { return dataStoreArea; }
	public void setDataStoreArea(SDSArea a) { this.dataStoreArea = a; }
	public Object getStoreObj() { return storeObj; }
	public void setStoreObj(Object o) { this.storeObj = o; }
	public SDSFsBehavior getFsBehavior() { return fsBehavior; }
	public void setFsBehavior(SDSFsBehavior b) { this.fsBehavior = b; }
	public GroupDistributionBehavior getGroupBehavior() { return groupBehavior; }
	public String getStoreID() { return storeID; }
	public void setStoreID(String id) { this.storeID = id; }
	public boolean isOverwrite() { return overwrite; }
	public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }

	@Override
	public String toString()
	{
		// Prints the object's class name, or null when there is no object; for example, a String
		// object gives "object= java.lang.String".
		return toStringBaseRequest(getClass()).append("area= " + dataStoreArea + "\nstoreID= " + storeID + "\nobject= "
				+ (storeObj == null ? null : storeObj.getClass().getName()) + "\n" + fsBehavior + "\n" + groupBehavior + "\noverwrite= " + overwrite + "\n").toString();
	}
}
