/*
 * Loads one scheme set system per code system and language through SchemeSetSystemLoader, then
 * reads codes by enum constant or by string name and counts codes and scheme sets through their
 * iterators. Lookups of absent items return null from the plain methods, while the NN variants
 * throw CodeSystemItemNotFoundException.
 */
package com.lanbelor.valueset.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.valueset.model.impl.SchemeSetSystemLoader;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

import org.junit.Test;

/**
 * Value sets read through the com.lanbelor.valueset classes (SchemeSetSystemImpl, SchemeSetImpl) from the shipped
 * configuration: codes by scheme set, languages, iteration, missing codes.
 */
public class ValueSetReadTest
{
	@Test
	public void codesOfSchemeSets() throws Exception
	{
		SchemeSetSystem en = SchemeSetSystemLoader.getSchemeSetSystem(CodeSystemDef.PatientDemographics, "en");
		Code f = en.codeNN(SchemeSet.SchemeSets.Gender, "F");
		assertEquals("Female", f.displayName());
		assertEquals("2.16.840.1.113883.5.1", f.codeSystem());
		assertEquals("HL7 AdministrativeGender", f.codeSystemName());
		assertEquals("2.16.840.1.113883.5.1", en.schemeSetNN(SchemeSet.SchemeSets.Gender).scheme());
		// These counts depend on the shipped configuration: three Gender codes and four scheme
		// sets in PatientDemographics. Editing that configuration changes these numbers.
		assertEquals(3, en.schemeSet(SchemeSet.SchemeSets.Gender).iteratorCodes().calculateCount());
		assertEquals(4, en.iteratorSchemeSet().calculateCount());

		SchemeSetSystem de = SchemeSetSystemLoader.getSchemeSetSystem(CodeSystemDef.PatientDemographics, "de");
		// code also accepts the scheme set name as a string, so "Gender" resolves to the same set
		// as the enum constant, here in the German system.
		assertEquals("Weiblich", de.code("Gender", "F").displayName());
		// a language without own configuration uses the default language
		assertEquals("Privacy Policy Acknowledgement", SchemeSetSystemLoader.getSchemeSetSystem(CodeSystemDef.XdsCodes, "fr").code(SchemeSet.SchemeSets.TypeCodes, "57016-8").displayName());

		// An unknown code and a scheme set this system does not configure both give null. codeNN
		// below throws instead for the same unknown code.
		assertNull(en.code(SchemeSet.SchemeSets.Gender, "X"));
		assertNull(en.schemeSet(SchemeSet.SchemeSets.Units));
		try
		{
			en.codeNN("Gender", "X");
			fail("unknown code accepted");
		}
		catch (CodeSystemItemNotFoundException e)
		{
			// expected
		}
	}
}
