package com.lanbelor.ehr.base.plugin.pap.utilities;

import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyGroup;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyPreset;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyTemplate;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ConfigUtilities contains utilities like read configuration parameter.
 */

public class ConfigUtilities

{

	private static final Logger sysLog = Logger.getLogger( "ConfigUtilities" );

	// ---------------------------------------------------------

	/**
	 * Create PapGroup from configuration.<BR>
	 * Get Code, Display and CodingScheme from configuration. If Display contains a code map statement then get the value from CodeMapper.<BR>
	 * If there is already a group with the same code in the PapGroups list, return this group instead of a new one (its data is updated if bolReplaceIfExists is set to true).<BR>
	 * 
	 *
	 * @param objGroupNode = the node with group information in the configuration
	 * @param objGroupList = list with data for groups
	 * @param bolReplaceIfExists = true - Data of existing group should be changed by configuration data <br> false - Don't create group with existing code
	 * @return PapGroup= Group object with group information
	 * @throws Exception
	 */

	public static PolicyGroup createGroup( Node objGroupNode, ArrayList<PolicyGroup> objGroupList, boolean bolReplaceIfExists )

		throws Exception

	{

		final String cnstMethod = "createGroup: ";

		PolicyGroup objGroup = null;

		String strCode = XmlInspector.getAttributeValue( objGroupNode, "code" );

		// Is there already a group with this code in group list?

		objGroup = SortingUtilities.searchGroupInSortedList( objGroupList, strCode );

		// An existing group is returned untouched unless bolReplaceIfExists is set. In that case
		// the rest of the node is never read and the list is not changed.
		if ( objGroup == null || ( objGroup != null && bolReplaceIfExists ) )

		{

			// A missing code only logs a warning. The group is still built and stored with that
			// null or empty code.
			if ( strCode == null || strCode.equals( "" ) )

			{

				sysLog.warn( cnstMethod + "There is no attribute '" + "code" + "' for node  '" + "group" + "' in configuration available." );

			} // if ( ... = null )

			String strCodingScheme = XmlInspector.getAttributeValue( objGroupNode, "codingScheme" );

			String strDisplay = XmlInspector.getAttributeValue( objGroupNode, "display" );

			if ( strDisplay == null || strDisplay.equals( "" ) )

			{

				sysLog.warn( cnstMethod + "There is no attribute '" + "display" + "' for node '" + "group" + "' in configuration available." );

			}

			else if ( strDisplay.startsWith( "CodeMapper." ) )

			{

				String strCodeMap = "";

				try

				{

					// strDisplay is a code map statement
					// get the code map name and fetch the CodeMap from CodeMapper

					strCodeMap = strDisplay.substring( strDisplay.indexOf( '.' ) + 1 );

					CodeMap objMap = GlobalCodeMapper.getCodeMapper().getCodeMap( strCodeMap );

					if ( objMap != null )

					{

						CodeItem objCodeItem = (CodeItem)objMap.get( strCode );

						// There is a mapped value for this code?

						strDisplay = objCodeItem != null ? objCodeItem.getDisplay() : strCode;

						// There is a mapped codingsheme for this code?

						strCodingScheme = objCodeItem != null ? objCodeItem.getCodingScheme() : "";

					}

					else

					{

						sysLog.error( cnstMethod + "Error when try to get CodeMap '" + strCodeMap + "' for getting information for code '" + strCode + "'." );

						// An unknown map, or any lookup failure below, falls back to the code as
						// display and an empty coding scheme. The warning at the end of this block
						// then reports it.
						strDisplay = strCode;

						strCodingScheme = "";

					}

				}

				catch ( Exception ex )

				{

					sysLog.error( cnstMethod + "Error when try to get CodeItem '" + strCode + "' for CodeMapper '" + strCodeMap + "'.", ex );

					strDisplay = strCode;

					strCodingScheme = "";

				}

			} // else if ( ... codemap )

			if ( strCodingScheme == null || strCodingScheme.equals( "" ) )

			{

				sysLog.warn( cnstMethod + "There is no attribute '" + "codingScheme" + "' for node '" + "group" + "' in configuration available." );

			}

			if ( objGroup == null )

			{

				objGroup = new PolicyGroup( strCode, strDisplay, strCodingScheme );

				// New groups go through the sorted insert so that later searchGroupInSortedList
				// calls on the same list still find them.
				SortingUtilities.addGroupToSortedList( objGroupList, objGroup );

			} // if ( ... = null )

			else

			{

				// The existing instance is updated in place, so every holder of this group sees
				// the new display and scheme. Its code and list position stay the same.
				objGroup.setDisplay( strDisplay );

				objGroup.setCodingScheme( strCodingScheme );

			}

		}

		return objGroup;

	}

	// ---------------------------------------------------------

	/**
	 * Get Unknown Group from Element List
	 * 
	 *
	 * @param objGroupList = list with data for groups
	 * @return PapGroup= Group object with group information
	 * @throws Exception
	 */

	public static PolicyGroup getUnknownGroup( ArrayList<PolicyGroup> objGroupList )

		throws Exception

	{

		// A list holding only one group with an empty code is treated as the default group.
		// Everything is assigned to it and no "unknown" group is added.
		if ( objGroupList.size() == 1 && objGroupList.get( 0 ).getCode().equals( "" ) )

			return objGroupList.get( 0 ); // default group

		// Otherwise the "unknown" group is created once and reused. It is inserted sorted so later
		// lookups find it.
		PolicyGroup objGroup = SortingUtilities.searchGroupInSortedList( objGroupList, "unknown" );

		if ( objGroup == null )

		{

			objGroup = new PolicyGroup( "unknown", "unknown", "unknown" );

			SortingUtilities.addGroupToSortedList( objGroupList, objGroup );

		}

		return objGroup;

	}

	// ---------------------------------------------------------

	/**
	 * Transform Group to IHEClassification and return it.<BR>
	 * <BR> 
	 * 
	 *
	 * @param objGroup = Group
	 * @return IHEClassificationClientDto  - =null, if error occurs
	 * @throws Exception
	 */

	public static IHEClassificationClientDto toIHEClassification( PolicyGroup objGroup )

		throws Exception

	{

		IHEClassificationClientDto objClassification = null;

		// Groups without a code yield null, so callers must handle a null classification.
		if ( objGroup.getCode() == null || objGroup.getCode().equals( "" ) )

		{

			// this is an error !! default group will be named as 'unknown'

		}

		else

		{

			objClassification = new IHEClassificationClientDto();

			objClassification.setNodeRepresentation( objGroup.getCode() );

			objClassification.setValue( objGroup.getDisplay() );

			// The coding scheme is passed as a one-element array, even when it is empty.
			objClassification.setSchema( new String[] {objGroup.getCodingScheme()} );

		}

		return objClassification;

	}

	// ---------------------------------------------------------

	/**
	 * Read configuration attribute 'isActive' from configuration node and return her value.<BR>
	 * If attribute does not exists return false.<BR>
	 * 
	 *
	 * @param objPolicyNode = the node with information in the configuration
	 * @param strConfigFilename = name and path to config file to get config parameter 'isActive'
	 * @return boolean= true = plugin is active <BR> false = plugin is inactive
	 * @throws Exception
	 */

	public static boolean isActive( Node objPolicyNode, String strConfigFilename )

		throws Exception

	{

		String strIsActive = XmlInspector.getAttributeValue( objPolicyNode, "isActive" );

		if ( strIsActive == null || strIsActive.equals( "" ) )

		{

			sysLog.warn( "isActive: There is no attribute 'isActive' in configuration '" + strConfigFilename + "' available - deactivate policy." );

			return false;

		}

		else

		{

			// Boolean.parseBoolean is true only for "true" in any letter case. Any other non-empty
			// value, such as "yes", counts as inactive.
			return Boolean.parseBoolean( strIsActive );

		}

	}

	// ---------------------------------------------------------

	/**
	 * Read configuration attribute 'fileRef' from configuration node and return her value.<BR>
	 * If attribute does not exists take the configuration filename but with different extension.<BR>
	 * 
	 *
	 * @param strConfigDirectory = Directory of policy configurations
	 * @param objPolicyNode = the node with information in the configuration
	 * @param strConfigPath = Path and name of configuration file
	 * @return String= fileref
	 * @throws Exception
	 */

	public static String getFileRef( String strConfigDirectory, Node objPolicyNode, String strConfigPath )

		throws Exception

	{

		String strFileRef = XmlInspector.getAttributeValue( objPolicyNode, "fileRef" );

		// Without fileRef the name is derived from the config path, e.g. "pap/p1.cfg.xml" becomes
		// "pap/p1.xml". If the path does not contain ".cfg.xml" after its first character, the
		// missing attribute value is returned as it was read.
		if ( strFileRef == null || strFileRef.equals( "" ) )

		{

			// try to open filename without '.cfg'

			int intIndex = strConfigPath.lastIndexOf( ".cfg.xml" );

			if ( intIndex > 0 && intIndex < strConfigPath.length() - 1 )
			{

				strFileRef = strConfigPath.substring( 0, intIndex ) + ".xml";

			}

			sysLog.debug( "getFileRef: There is no attribute 'fileRef' in configuration. Try to open file '" + strFileRef + "'." );

		}

		else if ( !strFileRef.startsWith( "." + File.separator ) && !strFileRef.startsWith( File.separator ) ) // attributes: not absolute path

		{

			strFileRef = strConfigDirectory + File.separator + strFileRef;

		}

		return strFileRef;

	}

	// ---------------------------------------------------------

	/**
	 * Read configuration attribute 'isTemplate' from configuration node and return her value.<BR>
	 * If attribute does not exists return false.<BR>
	 * 
	 *
	 * @param objPolicyNode = the node with information in the configuration
	 * @param strConfigFilename = name and path to config file to get config parameter 'isTemplate'
	 * @return boolean= true = policy is a template <BR> false = policy is no template
	 * @throws Exception
	 */

	public static boolean isTemplate( Node objPolicyNode, String strConfigFilename )

		throws Exception

	{

		String strIsTemplate = XmlInspector.getAttributeValue( objPolicyNode, "isTemplate" );

		if ( strIsTemplate == null || strIsTemplate.equals( "" ) )

		{

			sysLog.warn( "isTemplate: There is no attribute 'isTemplate' in configuration '" + strConfigFilename + "' available - no template." );

			return false;

		}

		else

		{

			// Same parsing as isActive: only "true" in any letter case marks a template.
			return Boolean.parseBoolean( strIsTemplate );

		}

	}

	// ---------------------------------------------------------

	/**
	 * Get policy id array from node list and return it.<BR>
	 * Node list contains all not combinable policy ids for current policy
	 * 
	 *
	 * @param objPolicyNode = the node with information in the configuration
	 * @return String[] = array with policy ids
	 * @throws Exception
	 */

	public static String[] getNotCombinableWith( Node objPolicyNode )

		throws Exception

	{

		ArrayList<Node> objNotCombinableWithList = new ArrayList<Node>();

		XmlInspector.getSpecificElementsByNameAndParent( objNotCombinableWithList, (Element)objPolicyNode, "notCombinableWith", "policy", false );

		// One entry per notCombinableWith element, kept in element order. No elements give an
		// empty array.
		String[] strNotCombinableWithArray = new String[objNotCombinableWithList.size()];

		for ( int i = 0; i < objNotCombinableWithList.size(); i++ )

			strNotCombinableWithArray[i] = XmlInspector.getAttributeValue( objNotCombinableWithList.get( i ), "id" );

		return strNotCombinableWithArray;

	}

	// ---------------------------------------------------------

	/**
	 * Set code system parameter in PolicyPreset object, if there is no code system available.<BR>
	 * Use value for default code system and default code system name from plugin config.<BR>
	 * 
	 *
	 * @param objPolicyPreset = the policy preset object
	 * @param strDefaultCodeSystem = configured code system
	 * @param strDefaultCodeSystemName = configured code system name
	 * @return none
	 */

	public static void setPolicyCodeSystem( PolicyPreset objPolicyPreset, String strDefaultCodeSystem, String strDefaultCodeSystemName )

	{

		// Code system and name are replaced together when either one is missing. This way a
		// configured name is never paired with a different code system.
		if ( objPolicyPreset.getCodeSystem() == null || objPolicyPreset.getCodeSystem().equals( "" ) || objPolicyPreset.getCodeSystemName() == null || objPolicyPreset.getCodeSystemName().equals( "" ) )

		{

			objPolicyPreset.setCodeSystem( strDefaultCodeSystem );

			objPolicyPreset.setCodeSystemName( strDefaultCodeSystemName );

		}

	}

	// ---------------------------------------------------------

	/**
	 * Set code system parameter in PolicyTemplate object, if there is no code system available.<BR>
	 * Use value for default code system and default code system name from plugin config.<BR>
	 * 
	 *
	 * @param objPolicyTemplate = the policy temp object
	 * @param strDefaultCodeSystem = configured code system
	 * @param strDefaultCodeSystemName = configured code system name
	 * @return none
	 */

	public static void setPolicyCodeSystem( PolicyTemplate objPolicyTemplate, String strDefaultCodeSystem, String strDefaultCodeSystemName )

	{

		if ( objPolicyTemplate.getCodeSystem() == null || objPolicyTemplate.getCodeSystem().equals( "" ) || objPolicyTemplate.getCodeSystemName() == null || objPolicyTemplate.getCodeSystemName().equals( "" ) )

		{

			objPolicyTemplate.setCodeSystem( strDefaultCodeSystem );

			objPolicyTemplate.setCodeSystemName( strDefaultCodeSystemName );

		}

	}

	// ---------------------------------------------------------

	/**
	 * Set flags for input and edit parameter of validity period at GUI in PapPolicyQRsp object.<BR>
	 * 
	 *
	 * @param objPapQRsp = Pap response
	 * @param strValidityPeriodInputOption = Configurated options for validity period
	 * @return none
	 * @throws Exception
	 */

	public static void setValidityPeriodInputOption( EhrPapQRsp objPapQRsp, String strValidityPeriodInputOption )

		throws Exception

	{

		boolean bolEnableValidityPeriod = false;

		boolean bolEditValidityPeriod = false;

		// The option must not be null, because equals is called on it. Mapping: UserDefined
		// enables and allows editing, ConfigDefined only enables, and any other value disables
		// both.
		if ( strValidityPeriodInputOption.equals( "UserDefinedValidityPeriod" ) )

		{

			bolEnableValidityPeriod = true;

			bolEditValidityPeriod = true;

		}

		else if ( strValidityPeriodInputOption.equals( "ConfigDefinedValidityPeriod" ) )

		{

			bolEnableValidityPeriod = true;

		}

		objPapQRsp.setEnableValidityPeriod( bolEnableValidityPeriod );

		objPapQRsp.setEditValidityPeriod( bolEditValidityPeriod );

	}

	// ---------------------------------------------------------

	/**
	 * Set flags for input and edit parameter of validity period at GUI in PapSubmitRsp object.<BR>
	 * 
	 *
	 * @param objPapSubmitRsp = Pap response
	 * @param strValidityPeriodInputOption = Configurated options for validity period
	 * @return none
	 * @throws Exception
	 */

	public static void setValidityPeriodInputOption( EhrPapSubmitRsp objPapSubmitRsp, String strValidityPeriodInputOption )

		throws Exception

	{

		boolean bolEnableValidityPeriod = false;

		boolean bolEditValidityPeriod = false;

		// Same mapping as for the query response, so both responses show the same flags for one
		// option.
		if ( strValidityPeriodInputOption.equals( "UserDefinedValidityPeriod" ) )

		{

			bolEnableValidityPeriod = true;

			bolEditValidityPeriod = true;

		}

		else if ( strValidityPeriodInputOption.equals( "ConfigDefinedValidityPeriod" ) )

		{

			bolEnableValidityPeriod = true;

		}

		objPapSubmitRsp.setEnableValidityPeriod( bolEnableValidityPeriod );

		objPapSubmitRsp.setEditValidityPeriod( bolEditValidityPeriod );

	}

	// ---------------------------------------------------------

	/**
	 * Set validity period at PolicyPreset object for given configuration and user input.<BR>
	 * 
	 *
	 * @param objPolicyPreset = Policy preset object to set and return the validity period.
	 * @param strValidityPeriodInputOption = Configurated options for validity period
	 * @param intValidityPeriodInDays = Configurated validity period in days
	 * @return none
	 */

	public static void setValidityPeriod( PolicyPreset objPolicyPreset, String strValidityPeriodInputOption, int intValidityPeriodInDays )

		throws Exception

	{

		if ( strValidityPeriodInputOption.equals( "UserDefinedValidityPeriod" ) )

		{

			// A user-supplied start date is kept together with its end date. Only a missing start
			// is set to now, and then the end is cleared.
			if ( objPolicyPreset.getEffectiveDateFrom() == null )

			{

				// If there is no value for effectiveDateFrom (startdate) => set it to today

				objPolicyPreset.setEffectiveDateFrom( Calendar.getInstance().getTime() );

				objPolicyPreset.setEffectiveDateTo( null );

			}

		}

		else if ( strValidityPeriodInputOption.equals( "ConfigDefinedValidityPeriod" ) )

		{

			// startdate is today, effectiveDateTo gets startdate + days

			Calendar objCal = Calendar.getInstance();

			// The start must be read before add(), because add changes objCal in place. With 30
			// days, the end is exactly 30 days after the start, at the same time of day.
			objPolicyPreset.setEffectiveDateFrom( objCal.getTime() );

			objCal.add( Calendar.DATE, intValidityPeriodInDays );

			objPolicyPreset.setEffectiveDateTo( objCal.getTime() );

		}

		else

		{

			// no or other option: set from + to to null

			objPolicyPreset.setEffectiveDateFrom( null );

			objPolicyPreset.setEffectiveDateTo( null );

		}

	}

	// ---------------------------------------------------------

	/**
	 * Get Language for Patient.<BR>
	 * If Patient bas a HomeCommunityId then get Language from CountryAccess with this ident.<BR>
	 * Else set language of home country from CountryAccess.
	 * 
	 *
	 * @param objPatient = EhrPatientClientDto
	 * @return PatientLanguage
	 * @throws Exception
	 */

	public static String getPatientLanguage( EhrPatientClientDto objPatient )

		throws Exception

	{

		final String cnstMethod = "getPatientLanguage: ";

		String strPatientLanguage = null;

		// An id that is only whitespace counts as missing, so the home country is used instead.
		if ( objPatient.getHomeCommunityId() != null && !objPatient.getHomeCommunityId().trim().equals( "" ) )

		{

			sysLog.debug( cnstMethod + "Get language for Patient with HomeCommunityId '" + objPatient.getHomeCommunityId() + "'." );

			strPatientLanguage = CmCountryAccess.getCfgForIdent( objPatient.getHomeCommunityId(), "LANG" );

		}

		else
		{

			// Returns null when the patient has no community id and no home country is configured.
			String strHomeCountry = CmCountryAccess.getHomeCountry();

			if ( strHomeCountry != null && !strHomeCountry.equals( "" ) )

			{

				sysLog.debug( cnstMethod + "No HomeCommunityId for Patient is given. Set Language of HomeCountry '" + strHomeCountry + "'." );

				strPatientLanguage = CmCountryAccess.getCfgForCountry( strHomeCountry, "LANG" );

			}

		}

		return strPatientLanguage;

	}

	// ---------------------------------------------------------

} // ConfigUtilities
