package com.lanbelor.ehr.base.plugin.pap.access;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EFAUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAUpdateRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * EFAPluginAccess<br>
 * Interface definition for the external access to the EhrBasePlugin PapPlugin<br>
 */ 
public interface EFAPluginAccess extends EhrBasePluginAccess {
	
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Interface methods
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/** 
	 * Create the Folder for the given patients EFA
	 */
	public EFACreateRsp createEFAFolderWithPermission(EFACreateRq request) 
		throws EhrException;

	/** 
	 * Create the Folder for the given patients EFA
	 */
	public EFACreateRsp createEFAFolderWithPermission(EFACreateRq request, Transaction transaction) 
		throws EhrException;
	
	//-------------------------------------------------------------
	
	/** 
	 * Update the Folders permission for the given patients EFA
	 */
	public EFAUpdateRsp updateEFAFolderPermission(EFAUpdateRq request) 
		throws EhrException;
	
	/** 
	 * Update the Folders permission for the given patients EFA
	 */
	public EFAUpdateRsp updateEFAFolderPermission(EFAUpdateRq request, Transaction transaction) 
		throws EhrException;
	
	//-------------------------------------------------------------
	
	/** 
	 * Query the permission for the given folder EFA
	 */
	public EFAQueryRsp queryEFAFolderPermission(EFAQueryRq request) 
		throws EhrException;

	/** 
	 * Query the permission for the given folder EFA
	 */
	public EFAQueryRsp queryEFAFolderPermission(EFAQueryRq request, Transaction transaction) 
		throws EhrException;
	
	//-------------------------------------------------------------
	
} // EFAPluginAccess
//======================================================================
