package com.lanbelor.ehr.base.plugin.pap;

import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.ehr.base.common.codemap.EhrCodeMapper;
import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyGroup;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyPreset;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrApplicationListener;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.tool.EhrLogTool;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.organisation.dataobject.ExtendedOrganisation;
import com.lanbelor.organisation.manager.OrganisationManager;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.ArrayList;

/**
 * PapPluginCreator<br>
 * Creator class for EhrBasePlugin "PapPlugin<br>
 **/
public class PapPluginCreator extends EhrBasePluginCreator {

	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Global members
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/** Name of this plugin */
	public static final String PLUGIN_NAME = "PapPlugin";

	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Global methods
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/**
	 * create Plugin-Instance
	 */
	protected PapEhrBasePlugin createPlugin(EhrSessionBase oSession) throws EhrException, Exception {
		return new PapEhrBasePlugin(oSession);
	}

	/**
	 * Notify an "application_is_started".
	 *
	 * @param t a transaction
	 *
	 * @exception EhrException if an error occurs
	 * @exception Exception if an unexpected error occurs
	 */
	protected void notifyAppStarted(Transaction t)
		throws EhrException, Exception {
		// Runs the code-map load once at start-up and then registers a listener that repeats it
		// after every reload of the application configs.
		EhrLogTool.getInstance().info("PapPluginCreator", "notifyAppStarted", "Add Organization and Role to CodeMapper.");
		try {
			//--------------------------------------------------
			// Load the PAP Configuration
			//--------------------------------------------------
			PapConfiguration.getInstance();
			//--------------------------------------------------
			// Load the organization, DN and Role data from the LDAP, and add it into the CodeMapper
			//--------------------------------------------------
			addOrgsAndRolesToCodeMapper();
			//--------------------------------------------------
			// Load the Policy and PolicyGroup data from the config, and add it into the CodeMapper
			//--------------------------------------------------
			addPoliciesAndPolicyGroupsToCodeMapper();
			//--------------------------------------------------
		} catch ( Exception ex ) {
			// Load failures are only printed, so start-up continues and the reload listener below
			// is still registered.
			ex.printStackTrace();
		}
		//--------------------------------------------------
		// Add an anonymous EhrApplicationListener to reloadApplicationCfgs()
		//--------------------------------------------------
		EhrApplication.getInstance().addApplicationListener(
			new EhrApplicationListener(){
				public void beforeDestroy(Transaction trans) {}
				public void afterDestroy(Transaction trans) {}				
				// Rebuilds the PAP code maps from the current LDAP and PAP configuration. The maps
				// are written into GlobalCodeMapper, not into the passed cm.
				public void afterReloadApplCfgs(EhrCodeMapper cm, Transaction t) {
					EhrLogTool.getInstance().info("PapPluginCreator", "afterReloadApplCfgs", "Add Organization and Role to CodeMapper.");
					try {
						//--------------------------------------------------
						// Load the PAP Configuration
						//--------------------------------------------------
						PapConfiguration.getInstance();
						//--------------------------------------------------
						// Load the organization, DN and Role data from the LDAP, and add it into the CodeMapper
						//--------------------------------------------------
						addOrgsAndRolesToCodeMapper();
						//--------------------------------------------------
						// Load the Policy and PolicyGroup data from the config, and add it into the CodeMapper
						//--------------------------------------------------
						addPoliciesAndPolicyGroupsToCodeMapper();
						//--------------------------------------------------
					} catch ( Exception ex ) {
						ex.printStackTrace();
					}
				}
			}
		);
	}

	/**
	 * Add the PolicyGroup and Policy hierarchy to the CodeMapper as a Code and DisplayName pair
	 **/
	public static void addPoliciesAndPolicyGroupsToCodeMapper() {
		// Both maps are filled completely before either is stored. A failure while reading the
		// configuration therefore leaves the earlier "PolicyGroup" and "Policy" maps in the global
		// mapper.
		try {
			//--------------------------------------------------
			// Create two new CodeMaps
			//--------------------------------------------------
			CodeMap objPolicyGroupMap = new CodeMap();
			objPolicyGroupMap.setName( "PolicyGroup" );
			objPolicyGroupMap.setGroup( "PolicyGroup" );
			//--------------------------------------------------
			CodeMap objPolicyMap = new CodeMap();
			objPolicyMap.setName( "Policy" );
			objPolicyMap.setGroup( "Policy" );
			//--------------------------------------------------
			// Get a reference of the PolicyGroupList
			//--------------------------------------------------
			ArrayList<PolicyGroup> objGroupList = PapConfiguration.getInstance().getGroupList();
			//--------------------------------------------------
			// Add a CodeItem for every PolicyGroup in the list
			//--------------------------------------------------
			for ( PolicyGroup objGroup : objGroupList ) {
				// Group items carry a coding scheme, while policy items below carry a code system
				// and code system name.
				CodeItem objGroupCodeItem = new CodeItem();
				objGroupCodeItem.setCode( objGroup.getCode() );
				objGroupCodeItem.setDisplay( objGroup.getDisplay() );
				objGroupCodeItem.setCodingScheme( objGroup.getCodingScheme() );
				objPolicyGroupMap.addCodeItem( objGroupCodeItem );
				//--------------------------------------------------
				// Create lists of CodeItems for all Policys in the PolicyGroup
				// and add it to the new CodeMap
				//--------------------------------------------------
				for ( PolicyPreset objPolicy : objGroup.getPolicyPresetList() ) {
					CodeItem objPolicyCodeItem = new CodeItem();
					// The policy set id is the code and the description is the display. Policies
					// from all groups go into one flat "Policy" map, which does not record their
					// group.
					objPolicyCodeItem.setCode( objPolicy.getPolicySetId() );
					objPolicyCodeItem.setDisplay( objPolicy.getDescription() );
					objPolicyCodeItem.setCodeSystem( objPolicy.getCodeSystem() );
					objPolicyCodeItem.setCodeSystemName( objPolicy.getCodeSystemName() );
					objPolicyMap.addCodeItem( objPolicyCodeItem );
				}
			}
			//--------------------------------------------------
			// Add the new CodeMaps to the CodeMapper
			//--------------------------------------------------
			GlobalCodeMapper.getCodeMapper().getMapCodes().put( "PolicyGroup", objPolicyGroupMap );
			GlobalCodeMapper.getCodeMapper().getMapCodes().put( "Policy", objPolicyMap );
			//--------------------------------------------------
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Add the organization and role hierarchy to the CodeMapper as a Code and DisplayName pair
	 **/
	public static void addOrgsAndRolesToCodeMapper() {
		// For each organization this adds at most one "Organization" item and one
		// "authorInstitution" item, plus one role map keyed "<oid>_Role". The shared "Role" map
		// collects the roles of all organizations.
		try {
			//--------------------------------------------------
			// Create new CodeMap for Organization data
			//--------------------------------------------------
			CodeMap objOrgCodeMap = new CodeMap();
			objOrgCodeMap.setName( "Organization" );
			objOrgCodeMap.setGroup( "Organization" );
			//--------------------------------------------------
			// Create new CodeMap for xon.3.3.3 data
			//--------------------------------------------------
			CodeMap objAuthorInstitutionCodeMap = new CodeMap();
			objAuthorInstitutionCodeMap.setName( "authorInstitution" );
			objAuthorInstitutionCodeMap.setGroup( "authorInstitution" );
			//--------------------------------------------------
			// Create new CodeMap for Role data
			//--------------------------------------------------
			CodeMap objRoleCodeMap = new CodeMap();
			objRoleCodeMap.setName( "Role" );
			objRoleCodeMap.setGroup( "Role" );
			//--------------------------------------------------
			// Get the list of Organisations from LDAP
			//--------------------------------------------------
			OrganisationManager objOrgManager = new OrganisationManager();
			Organization[] objOrganisationArray = objOrgManager.getOrganisationList( true );
			//--------------------------------------------------
			// Add the Role hierarchy into the PAP EhrCodeMapper
			//--------------------------------------------------
			for ( Organization objOrganisation : objOrganisationArray ) {
				ExtendedOrganisation objExtendedOrg = new ExtendedOrganisation( objOrganisation );
				String strOid = objExtendedOrg.getOID();
				String strAuthorInstitution = objExtendedOrg.getXONFormat();
				// Only the first O value is used. When there is none, the OID is the display, so
				// display is never null while the OID is set.
				String strDisplay =
					( ( objOrganisation.getO() != null ) && ( objOrganisation.getO().length > 0 ) )?
						objOrganisation.getO()[ 0 ] : strOid;
				String strDN = objOrganisation.getDN();
				//--------------------------------------------------
				// Create a CodeItem for the Organization data
				//--------------------------------------------------
				if ( ( strOid != null ) && ( ! strOid.equals( "" ) ) ) {
					CodeItem objCodeItem = new CodeItem();
					objCodeItem.setCode( strOid );
					objCodeItem.setDisplay( strDisplay );
					objOrgCodeMap.addCodeItem( objCodeItem );
				}
				//--------------------------------------------------
				// Create a CodeItem for the xon.3.3.3 data
				//--------------------------------------------------
				if ( ( strAuthorInstitution != null ) && ( ! strAuthorInstitution.equals( "" ) ) ) {
					CodeItem objCodeItem = new CodeItem();
					objCodeItem.setCode( strAuthorInstitution );
					objCodeItem.setDisplay( strDisplay );
					objAuthorInstitutionCodeMap.addCodeItem( objCodeItem );
				}
				//--------------------------------------------------
				// Create a CodeMap for every Organisation
				//--------------------------------------------------
				CodeMap objRoleDNCodeMap = new CodeMap();
				// The key is built from the OID, e.g. OID "1.2.3" gives name, group and map key
				// "1.2.3_Role".
				objRoleDNCodeMap.setName( strOid + "_Role" );
				objRoleDNCodeMap.setGroup( strOid + "_Role" );
				//--------------------------------------------------
				// Load the Roles for every module an add it into the CodeMap
				//--------------------------------------------------
				LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
				// The connection's base DN is switched to this organization's DN before the module
				// and role lists are read for it.
				connection.setActualBaseDN( strDN );
				PolicyManager objPolManager = new PolicyManager();
				String[] strModuleArray = objPolManager.getPolicyModuleList();
				for ( String strModule : strModuleArray ) {
					String[] strRoleArray = objPolManager.getModuleRoleList( strModule );
					for ( String strRole : strRoleArray ) {
						// Null or empty role names are skipped.
						if ( ( strRole == null ) || ( strRole.equals( "" ) ) )
							continue;
						// The duplicate check looks in this organization's role map; the shared
						// Role map only receives roles it does not hold yet.
						if ( objRoleDNCodeMap.getCodeItem( strRole ) != null )
							continue;
						CodeItem objCodeItem = new CodeItem();
						objCodeItem.setCode( strRole );
						objCodeItem.setDisplay( strRole );
						if ( objRoleCodeMap.getCodeItem( strRole ) == null )
							objRoleCodeMap.addCodeItem( objCodeItem );
						// The same CodeItem instance may go into both the shared map and this
						// organization's map.
						objRoleDNCodeMap.addCodeItem( objCodeItem );
					}
				}
				// Stored inside the loop, so each organization's role map is already in the global
				// mapper before the next organization is read. The three summary maps are stored
				// only after the loop.
				GlobalCodeMapper.getCodeMapper().getMapCodes().put( strOid + "_Role", objRoleDNCodeMap );
			}
			GlobalCodeMapper.getCodeMapper().getMapCodes().put( "Organization", objOrgCodeMap );
			GlobalCodeMapper.getCodeMapper().getMapCodes().put( "authorInstitution", objAuthorInstitutionCodeMap );
			GlobalCodeMapper.getCodeMapper().getMapCodes().put( "Role", objRoleCodeMap );
			//--------------------------------------------------
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

} // PapPluginCreator
//======================================================================
