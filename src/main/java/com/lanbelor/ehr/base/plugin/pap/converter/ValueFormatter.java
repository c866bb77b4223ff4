/*
 * Resolves placeholder strings and checks or rewrites typed values for policy templates. The
 * constructor stores the login user and that user's login organisation, together with their
 * DtoInfo lookups. createWildcardValue then does one of three things: it substitutes
 * {loginOrganization.X} and {loginUser.X} with field values read through those lookups, evaluates
 * date arithmetic on a creation time fixed at construction, or evaluates integer arithmetic on the
 * validity period. formatTemplateValue checks a value against its declared data type, while the
 * static formatXacmlValue overloads rewrite booleans and date-times into output form. Exceptions
 * inside createWildcardValue are logged and turned into null.
 */
package com.lanbelor.ehr.base.plugin.pap.converter;

import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.cldtoehr.creator.DtoCreatorFacClEHR;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ValueFormatter {

	private static final Logger sysLog = Logger.getLogger("ValueFormatter");
	private static final Pattern rfc2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);
	/**
	 * Whole-string check used in the validity branch after every token is replaced: digits joined
	 * by operator characters, so a leftover brace or letter makes it fail.
	 */
	private static final Pattern calculation = Pattern.compile("[0-9]+([+-/:*]?[0-9]+)*");
	
	/**
	 * Data type names, compared case-sensitively after trimming in both formatters.
	 */
	private static String STRING = "string"; //simpleType
	private static String INTEGER = "integer"; //simpleType
	private static String BOOLEAN = "boolean"; //simpleType
	private static String DOUBLE = "double"; //simpleType
	private static String DATETIME = "dateTime"; //simpleType
	private static String ANYURI = "anyURI"; //simpleType
	private static String BASE64BINARY = "base64Binary"; //simpleType
	private static String RFC882NAME = "rfc822Name";
	private static String X500NAME = "x500Name";
	
	/**
	 * Arithmetic tokens; the date and validity branches lowercase their input before replacing
	 * them, so these stay lowercase.
	 */
	private static String WC_CreationTime = "{creationtime}";
	private static String WC_ValidityPeriodInDays = "{validityperiodindays}";
	private static String WC_Days = "{days}";
	private static String WC_Months = "{months}";
	private static String WC_Years = "{years}";
	
	/**
	 * Open prefixes: the property name runs from after the dot to the next closing brace, so
	 * {loginUser.name} names the field "name".
	 */
	private static String WC_LoginOrganization = "{loginOrganization.";
	private static String WC_LoginUser = "{loginUser.";
	
	/**
	 * Output pattern for {creationtime} results and the default for formatXacmlValue; Z prints the
	 * offset without a colon.
	 */
	private static String strDateTimeFormat = "yyyyMMddHHmmssZ"; //typical: 20110629142000+0200
	
	/**
	 * Taken once when the instance is built, so every {creationtime} resolved by one instance
	 * shares the same base instant.
	 */
	private DateTime objCreationTime = new DateTime();
	private int intValidityPeriodInDays;
	
	private SpiritUserClientDto objUser;
	private DtoInfo objUserDtoInfo;
	
	private SpiritOrganisationClientDto objOrganization;
	private DtoInfo objOrganizationDtoInfo;
	
	
	/**
	 * objUser must be non-null and return a login organisation, since both are dereferenced here;
	 * their DtoInfo lookups are resolved once and reused by every later property lookup.
	 */
	public ValueFormatter(int intValidityPeriodInDays, SpiritUserClientDto objUser) throws Exception {
		this.intValidityPeriodInDays = intValidityPeriodInDays;
		
		//User
		this.objUser = objUser;
		this.objUserDtoInfo = this.getDtoInfo(objUser.getDtoGroupIndex(), objUser.getDtoDictIndex());
		
		//Organization
		this.objOrganization = objUser.getLoginOrganisation();
		this.objOrganizationDtoInfo = this.getDtoInfo(objOrganization.getDtoGroupIndex(), objOrganization.getDtoDictIndex());
	}

	/**
	 * Called twice per construction; it touches the EHR info factory and registers a new creator
	 * factory before asking the group's info factory for the dictionary entry, so the lookup
	 * always runs after that setup.
	 */
	private DtoInfo getDtoInfo(int intDtoGroupIndex, int intDtoDictIndex) throws Exception {
		DtoInfoFacEHR.getInstance();
		DtoGroupCreatorFacCl.registerDtoGroupCreatorFac(new DtoCreatorFacClEHR());
		
		return DtoGroupInfoFac.getInfoFac(intDtoGroupIndex).getDtoInfo(intDtoDictIndex);
	}
	
	//######################################################################
	// For Dto
	//######################################################################
	private String getOrganizationDtoValue(String strPropertyName) throws Exception {
		// Reads one field of the login organisation by name and renders it as text: a missing
		// field definition throws, a null value gives "", type indexes 1 to 5 use toString, 6 is a
		// Date and 11 a String array.
		sysLog.debug("getOrganizationDtoValue: PropertyName="+strPropertyName);
		
		DTOFieldDef objFieldDef = this.objOrganizationDtoInfo.getFieldDef(strPropertyName);
		
		if(objFieldDef == null) {
			throw new Exception("getOrganizationDtoValue: DTOFieldDef '"+strPropertyName+"' NOT found.");
		}
		int intType = objFieldDef.getObjTypeIndex();
		sysLog.debug("getOrganizationDtoValue: DataType="+intType);
		
		Object objValue = this.objOrganization.getValue(objFieldDef.getIndex());
		
		if(objValue == null) {
			return "";
		}
		else if(intType==1 || intType==2 || intType==3 
				|| intType==4 || intType==5) {
			//Simple values
			return objValue.toString();
		}
		else if(intType==6) {
			//Date
			DateTime objDateTime = new DateTime((Date) objValue);
			// Shifted to UTC before toString, so the result reads like 2011-06-29T12:20:00.000Z
			// whatever zone the Date was made in.
			return objDateTime.toDateTime(DateTimeZone.forID("UTC")).toString();
		}
		else if(intType == 11) {
			//String array
			String[] strArray = (String[]) objValue;
			
			// An empty array gives ""; one element comes back bare, and several come back as
			// Arrays.toString text, e.g. {"a","b"} becomes "[a, b]".
			if(strArray != null && strArray.length > 0) {
				if(strArray.length == 1) {
					return strArray[0];
				}
				else {
					return Arrays.toString(strArray);
				}
			}
			else {
				return "";
			}
		}
		else {
			// Unknown type indexes are logged and yield "" instead of throwing, so the placeholder
			// is replaced by nothing.
			sysLog.error("getOrganizationDtoValue: Datatype '"+intType+"' is not supported yet.");
			return "";
		}
	}
	
	private String getUserDtoValue(String strPropertyName) throws Exception {
		// Mirrors getOrganizationDtoValue branch for branch, reading the login user's fields
		// instead.
		sysLog.debug("getUserDtoValue: PropertyName="+strPropertyName);
		
		DTOFieldDef objFieldDef = this.objUserDtoInfo.getFieldDef(strPropertyName);
		
		if(objFieldDef == null) {
			throw new Exception("getUserDtoValue: DTOFieldDef '"+strPropertyName+"' NOT found.");
		}
		int intType = objFieldDef.getObjTypeIndex();
		sysLog.debug("getUserDtoValue: DataType="+intType);
		
		Object objValue = this.objUser.getValue(objFieldDef.getIndex());
		
		if(objValue == null) {
			return "";
		}
		else if(intType==1 || intType==2 || intType==3 
				|| intType==4 || intType==5) {
			//Simple values
			return objValue.toString();
		}
		else if(intType==6) {
			//Date
			DateTime objDateTime = new DateTime((Date) objValue);
			return objDateTime.toDateTime(DateTimeZone.forID("UTC")).toString();
		}
		else if(intType == 11) {
			//String array
			String[] strArray = (String[]) objValue;
			
			if(strArray != null && strArray.length > 0) {
				if(strArray.length == 1) {
					return strArray[0];
				}
				else {
					return Arrays.toString(strArray);
				}
			}
			else {
				return "";
			}
		}
		else {
			sysLog.error("getUserDtoValue: Datatype '"+intType+"' is not supported yet.");
			return "";
		}
	}
	
	//######################################################################
	// Template value formatter
	//######################################################################
	public String formatTemplateValue(String strDataType, String strValue) throws Exception {
		// Null or empty values return unchanged before the type is checked, so an empty value
		// needs no data type.
		if(strValue==null || strValue.equals("")) {
			return strValue;
		}
		else if(strDataType==null || strDataType.equals("")) {
			throw new Exception("No dataType is given for value '"+strValue+"'.");
		}
		// Leading or trailing spaces in the type name are tolerated; a different case is not.
		strDataType = strDataType.trim();
		
		if(strDataType.equals(STRING) || strDataType.equals(BASE64BINARY) || strDataType.equals(X500NAME)) {
			return strValue;
		}
		else if(strDataType.equals(INTEGER)) {
			// The parse only validates: a bad number throws NumberFormatException to the caller,
			// and a good one returns the original text, e.g. "007" stays "007".
			Integer.parseInt(strValue);
			return strValue;
		}
		else if(strDataType.equals(BOOLEAN)) {
			Boolean.parseBoolean(strValue);
			return strValue;
		}
		else if(strDataType.equals(DOUBLE)) {
			Double.parseDouble(strValue);
		    return strValue;
		}
		else if(strDataType.equals(DATETIME)) {
			// DateTimeUtilities picks a Joda pattern for the text. If it ends in Z the value
			// carries its own offset and is shifted to UTC; e.g. with yyyyMMddHHmmssZ,
			// 20110629142000+0200 becomes 2011-06-29T12:20:00.000Z.
			String strFormat = DateTimeUtilities.getTimeFormat(strValue);
			
			DateTimeFormatter formatter = DateTimeFormat.forPattern(strFormat);
			
			if(strFormat.endsWith("Z")) {
				DateTime objDateTime  = formatter.parseDateTime(strValue);
				return objDateTime.toDateTime(DateTimeZone.forID("UTC")).toString();
			}
			else {
				//No zone in the value: parse as UTC
				DateTime objDateTime  = formatter.withZoneUTC().parseDateTime(strValue);
				return objDateTime.toString();
			}
		}
		else if(strDataType.equals(ANYURI)) {
			// Construction throws URISyntaxException for malformed text; valid text is returned
			// through URI.toString.
			URI objUri = new URI(strValue);
			return objUri.toString();
		}
		else if(strDataType.equals(RFC882NAME)) {
			// The pattern ignores case, so an address with capitals is accepted.
			if(rfc2822.matcher(strValue).matches()) {
				return strValue;
			}
			else {
				throw new Exception("The value '"+strValue+"' is no valid mail address.");
			}
		}
		else {
			// Unknown data types throw here, whereas the wildcard path returns null.
			throw new Exception("The dataType '"+strDataType+"' is no supported dataType for Pap template. " +
					"Cannot format the value '"+strValue+"'.");
		}
	}
	
	//######################################################################
	// Xacml value formatter
	//######################################################################
	public static String formatXacmlValue(String strDataType, String strValue, String strDateTimeFormat) throws Exception {
		// Passes no zone, so the date-time keeps the zone it was parsed with.
		return formatXacmlValue(strDataType, strValue, strDateTimeFormat, null);
	}
	/**
	 * Turns stored values into output form. Unlike formatTemplateValue it checks nothing for the
	 * pass-through types; only booleans and date-times are rewritten.
	 */
	public static String formatXacmlValue(String strDataType, String strValue, String strDateTimeFormat, DateTimeZone objDateTimeZone) throws Exception {
		if(strValue==null || strValue.equals("")) {
			return strValue;
		}
		else if(strDataType==null || strDataType.equals("")) {
			throw new Exception("No dataType is given for value '"+strValue+"'.");
		}
		strDataType = strDataType.trim();
		
		if(strDataType.equals(STRING) || strDataType.equals(INTEGER) || strDataType.equals(DOUBLE) ||
				strDataType.equals(BASE64BINARY) || strDataType.equals(X500NAME) || strDataType.equals(ANYURI) || 
				strDataType.equals(RFC882NAME)) {
			return strValue;
		}
		else if(strDataType.equals(BOOLEAN)) {
			// Case-insensitive "true" or "1" gives "true"; any other text, e.g. "yes" or "0",
			// gives "false".
			if(strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("1")) {
				return "true";
			}
			else {
				return "false";
			}
		}
		else if(strDataType.equals(DATETIME)) {
			// The text is parsed as an ISO-8601 date-time, e.g. 2011-06-29T12:20:00.000Z; with
			// zone UTC and the default pattern it prints as 20110629122000+0000.
			DateTime objDateTime  = new DateTime(strValue);
			
			if(objDateTimeZone != null) {
				return objDateTime.withZone(objDateTimeZone).toString(strDateTimeFormat);
			}
			else {
				return objDateTime.toString(strDateTimeFormat);
			}
		}
		else {
			throw new Exception("The dataType '"+strDataType+"' is no supported dataType for Pap template. " +
					"Cannot format the value '"+strValue+"'.");
		}
	}
	public static String formatXacmlValue(String strDataType, String strValue) throws Exception {
		// Uses the class pattern yyyyMMddHHmmssZ and no zone shift.
		return formatXacmlValue(strDataType, strValue, ValueFormatter.strDateTimeFormat);
	}
	
	//######################################################################
	// Wildcards
	//######################################################################
	public String createWildcardValue(String strWildcard) throws Exception {
		// Every exception below, from a missing DTO field to a bad number, is caught at the end
		// and turned into null; a string holding none of the handled tokens also falls through to
		// null.
		try {
			sysLog.debug("createWildcardValue: Try to generate value for wildcard '"+strWildcard+"'.");
			
			if(strWildcard == null || strWildcard.equals("")) {
				sysLog.debug("createWildcardValue: No wildcard available. Cannot create value.");
				return null;
			}
			else if(strWildcard.contains(ValueFormatter.WC_LoginOrganization) || strWildcard.contains(ValueFormatter.WC_LoginUser)) {
				//DTO values
				
				while(strWildcard.contains(ValueFormatter.WC_LoginOrganization)) {
					//Find wildcard and propertyName
					int intIndex = strWildcard.indexOf(ValueFormatter.WC_LoginOrganization);
					
					if(intIndex < 0) {
						break;
					}
					// Property names run from the prefix to the next "}"; a missing brace or an
					// empty name such as {loginOrganization.} throws and so yields null.
					int intStartIndex = intIndex + ValueFormatter.WC_LoginOrganization.length();
					int intEndIndex = strWildcard.indexOf("}", intStartIndex);
					
					if(intStartIndex < 0 || intEndIndex < 0 || intStartIndex >= intEndIndex) {
						throw new Exception("createWildcardValue: Wildcard is not valid.");
					}
					
					// String.replace swaps every copy of this placeholder at once, so a name used
					// twice is looked up once; the loop then moves to the next one left.
					// Organisation placeholders are resolved before user ones.
					String strPropertyName = strWildcard.substring(intStartIndex, intEndIndex);
					
					//Get value
					String strValue = this.getOrganizationDtoValue(strPropertyName);
					
					//Replace wildcard
					strWildcard = strWildcard.replace(ValueFormatter.WC_LoginOrganization + strPropertyName + "}", strValue);
				}
				
				// Text around the placeholders is kept, e.g. "{loginUser.name}@x" keeps "@x" after
				// the value.
				while(strWildcard.contains(ValueFormatter.WC_LoginUser)) {
					//Find wildcard and propertyName
					int intIndex = strWildcard.indexOf(ValueFormatter.WC_LoginUser);
					
					if(intIndex < 0) {
						break;
					}
					int intStartIndex = intIndex + ValueFormatter.WC_LoginUser.length();
					int intEndIndex = strWildcard.indexOf("}", intStartIndex);
					
					if(intStartIndex < 0 || intEndIndex < 0 || intStartIndex >= intEndIndex) {
						throw new Exception("createWildcardValue: Wildcard is not valid.");
					}
					
					String strPropertyName = strWildcard.substring(intStartIndex, intEndIndex);
					
					//Get value
					String strValue = this.getUserDtoValue(strPropertyName);
					
					//Replace wildcard
					strWildcard = strWildcard.replace(ValueFormatter.WC_LoginUser + strPropertyName + "}", strValue);
				}

				sysLog.debug("createWildcardValue: Wildcard Result:"+strWildcard);
				return strWildcard;
			}
			else if(strWildcard.contains(ValueFormatter.WC_CreationTime)) {
				// Lowercasing and removing spaces lets the unit tokens match in any case and
				// spacing, but the branch itself is only chosen by the lowercase {creationtime}
				// token.
				strWildcard = strWildcard.toLowerCase().replace(" ", "");
				DateTime objDateValue = this.objCreationTime;
				
				//Calculation e.g.: {creationtime}+{validityperiodindays}-7{days}
				strWildcard = strWildcard.replace(ValueFormatter.WC_CreationTime, "");
				// What remains is a chain of signed terms. With a validity period of 30,
				// "{creationtime}+{validityperiodindays}-7{days}" leaves
				// "+{validityperiodindays}-7{days}", adding 30 days and then minus 7 days, so 23
				// days after creation; "{creationtime}" alone returns the creation time itself.
				objDateValue = this.calculateDate(objDateValue, strWildcard);
				
				// A null date means calculateDate rejected the expression and already logged why.
				if(objDateValue != null) {
					String strResult = objDateValue.toString(ValueFormatter.strDateTimeFormat);
					sysLog.debug("createWildcardValue: Wildcard Result:"+strResult);
					return strResult;
				}
				else {
					return null;
				}
			}
			else if(strWildcard.contains(ValueFormatter.WC_ValidityPeriodInDays)) {
				strWildcard = strWildcard.toLowerCase().replace(" ", "");
				int intValue = this.intValidityPeriodInDays;
				
				//Calculation e.g.: {validityperiodindays}+{validityperiodindays}-7{days}
				strWildcard = strWildcard.replace(ValueFormatter.WC_ValidityPeriodInDays, intValue+"");
				// {days} is dropped as a unit marker, so with a period of 30,
				// "{validityperiodindays}-7{days}" becomes "30-7"; {months} and {years} are not
				// dropped and fail the pattern check below.
				strWildcard = strWildcard.replace(ValueFormatter.WC_Days, "");
				
				//Check pattern
				if(!ValueFormatter.calculation.matcher(strWildcard).matches()) {
					sysLog.error("createWildcardValue: PatternMatch-Error: Cannot calculate the following pattern: "+strWildcard);
					return null;
				}
				
				//Calculate
				int intResult = this.calculate(strWildcard);
				// Continuing the example, "30-7" gives 23. A negative result returns null, and
				// division by zero throws and ends in null through the catch.
				if(intResult > -1) {
					sysLog.debug("createWildcardValue: Wildcard Result:"+intResult);
					return intResult+"";
				}
				else {
					return null;
				}
			}
		}
		catch (Exception e) {
			sysLog.error("createWildcardValue: Cannot replace wildcards and generate value for the wildcard '"+strWildcard+"'. " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Consumes the expression term by term: each term must start with + or -, runs to the next +
	 * or -, and is applied with Joda field arithmetic. Text before the first sign, or two signs in
	 * a row, logs an error and returns null.
	 */
	private DateTime calculateDate(DateTime objDateValue, String strWildcard) throws Exception {
		while(!strWildcard.equals("")) {
			String strOperator = "";
			
			//Pattern is: +-3{days}
			
			//Get and execute operator
			int intIndex = this.indexOfDateOperator(strWildcard);
			
			if(intIndex == 0) {
				strOperator = strWildcard.substring(0, 1);
				strWildcard = strWildcard.substring(1);
			}
			else {
				//Something is wrong
				sysLog.error("calculateDate: Operator-Error (index "+intIndex+"): Cannot calculate date for the following resource: "+strWildcard);
				return null;
			}

			String strWildCard = "";
			
			//Get wildcard
			int intEndIndex = this.indexOfDateOperator(strWildcard);
			
			if(intEndIndex < 0) {
				strWildCard = strWildcard;
				strWildcard = "";
			}
			else if(intEndIndex > 0) {
				strWildCard = strWildcard.substring(0, intEndIndex);
				strWildcard = strWildcard.substring(intEndIndex);
			}
			else {//intEndIndex == 0
				sysLog.error("calculateDate: Wildcard-Error: Cannot calculate date for the following resource: "+strWildcard);
				return null;
			}
			
			// Validity is checked first and uses the stored period; the other units parse what is
			// left of the term, e.g. "7{days}" gives 7 days and "2{months}" gives 2 months, and
			// non-numeric leftovers throw NumberFormatException.
			int intNumber = 0;
			DurationFieldType objDurationFieldType = null;
			
			//Type and number
			if(strWildCard.contains(ValueFormatter.WC_ValidityPeriodInDays)) {
				strWildCard = strWildCard.replace(ValueFormatter.WC_ValidityPeriodInDays, "");
				intNumber = this.intValidityPeriodInDays;
				objDurationFieldType = DurationFieldType.days();
			}
			else if(strWildCard.contains(ValueFormatter.WC_Days)) {
				strWildCard = strWildCard.replace(ValueFormatter.WC_Days, "");
				intNumber = Integer.parseInt(strWildCard);
				objDurationFieldType = DurationFieldType.days();
			}
			else if(strWildCard.contains(ValueFormatter.WC_Months)) {
				strWildCard = strWildCard.replace(ValueFormatter.WC_Months, "");
				intNumber = Integer.parseInt(strWildCard);
				objDurationFieldType = DurationFieldType.months();
			}
			else if(strWildCard.contains(ValueFormatter.WC_Years)) {
				strWildCard = strWildCard.replace(ValueFormatter.WC_Years, "");
				intNumber = Integer.parseInt(strWildCard);
				objDurationFieldType = DurationFieldType.years();
			}
			
			if(strOperator.equals("-")) {
				intNumber = intNumber * -1;
			}
			
			sysLog.debug("calculateDate: add: "+ intNumber + " " + objDurationFieldType);
			// Months and years move the calendar field, so adding 1 month to January 31 lands on
			// the last day of February.
			objDateValue = objDateValue.withFieldAdded(objDurationFieldType, intNumber);
		}
		
		return objDateValue;
	}
	
	/**
	 * Returns the lowest index of + or -, or -1 if neither occurs; e.g. "7{days}+1{months}" gives
	 * 7.
	 */
	private int indexOfDateOperator(String strCalculation) throws Exception {
		int intIndex = -1;
		int i = 0;
		
		//+
		i = strCalculation.indexOf("+");
		if(i > -1 && intIndex < 0 || (intIndex > -1 && i > -1 && i < intIndex)) {
			intIndex = i;
		}
		
		//-
		i = strCalculation.indexOf("-");
		if(i > -1 && intIndex < 0 || (intIndex > -1 && i > -1 && i < intIndex)) {
			intIndex = i;
		}

		return intIndex;
	}
	
	/**
	 * Evaluates strictly left to right with no precedence: the first number seeds the result and
	 * each later operator applies to the running total, so "10+2*3" gives 36, not 16. Division is
	 * integer division, e.g. "7/2" gives 3.
	 */
	private int calculate(String strCalculation) throws Exception {
		int intResult = -1;
		String strOperatorNext = "";
		
		while(!strCalculation.equals("")) {
			int intNumber = -1;
			String strOperatorExe = strOperatorNext;
			
			int intIndex = this.indexOfOperator(strCalculation);
			
			if(intIndex < 0) {
				// No operator left, so the rest is the last number.
				intNumber = Integer.parseInt(strCalculation.substring(0));
				strCalculation = "";
			}
			else {
				intNumber = Integer.parseInt(strCalculation.substring(0, intIndex));
				// The operator is remembered and applied once the next number has been read.
				strOperatorNext = strCalculation.substring(intIndex, intIndex+1);
				strCalculation = strCalculation.substring(intIndex+1);
			}
			
			//Execute operator
			if(strOperatorExe.equals("+")) {
				intResult = intResult + intNumber;
			}
			else if(strOperatorExe.equals("-")) {
				intResult = intResult - intNumber;
			}
			else if(strOperatorExe.equals("/") || strOperatorExe.equals(":")) {
				intResult = intResult / intNumber;
			}
			else if(strOperatorExe.equals("*")) {
				intResult = intResult * intNumber;
			}
			else {
				// The operator is empty only on the first term, which sets the result and replaces
				// the initial -1.
				intResult = intNumber;
			}
		}

		return intResult;
	}
	
	/**
	 * Same search as indexOfDateOperator, extended to *, / and :, where / and : both mean
	 * division.
	 */
	private int indexOfOperator(String strCalculation) throws Exception {
		int intIndex = -1;
		int i = 0;
		
		//+
		i = strCalculation.indexOf("+");
		if(i > -1 && intIndex < 0 || (intIndex > -1 && i > -1 && i < intIndex)) {
			intIndex = i;
		}
		
		//-
		i = strCalculation.indexOf("-");
		if(i > -1 && intIndex < 0 || (intIndex > -1 && i > -1 && i < intIndex)) {
			intIndex = i;
		}
		
		//*
		i = strCalculation.indexOf("*");
		if(i > -1 && intIndex < 0 || (intIndex > -1 && i > -1 && i < intIndex)) {
			intIndex = i;
		}
		
		//  /
		i = strCalculation.indexOf("/");
		if(i > -1 && intIndex < 0 || (intIndex > -1 && i > -1 && i < intIndex)) {
			intIndex = i;
		}
		
		//  :
		i = strCalculation.indexOf(":");
		if(i > -1 && intIndex < 0 || (intIndex > -1 && i > -1 && i < intIndex)) {
			intIndex = i;
		}

		return intIndex;
	}
	
	/**
	 * True when the text holds a login, creation time or validity placeholder; {days}, {months} or
	 * {years} alone do not count. Matching is case-sensitive and strResource must not be null.
	 */
	public static boolean isWildcard(String strResource) {
		if(strResource.contains(ValueFormatter.WC_LoginOrganization)) {
			return true;
		}
		else if(strResource.contains(ValueFormatter.WC_LoginUser)) {
			return true;
		}
		else if(strResource.contains(ValueFormatter.WC_CreationTime)) {
			return true;
		}
		else if(strResource.contains(ValueFormatter.WC_ValidityPeriodInDays)) {
			return true;
		}
		return false;
	}
}
