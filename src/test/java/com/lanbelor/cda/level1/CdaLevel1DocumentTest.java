/*
 * Builds a CDA level 1 document for one type code and reads back the first code element in the HL7
 * v3 namespace. A code in the value set must carry its display name there, while an unknown code
 * must make the constructor throw a CDAException with the InvalidTypeCode fault code.
 */
package com.lanbelor.cda.level1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbelor.exception.CDAException;
import com.lanbelor.exception.EnumFaultCode;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The document type code of a CDA header (CdaHeader.setTypeCode) comes from the XDS type code value
 * set: a known code is written with its display name, an unknown one refuses the document.
 */
public class CdaLevel1DocumentTest
{
	private static CdaLevel1Document document(String strTypeCode) throws CDAException
	{
		SpiritUserClientDto usr = new SpiritUserClientDto();
		usr.setLoginOrganisation(new SpiritOrganisationClientDto());
		// Only the type code varies between calls. The user has an empty login organisation, and
		// the body is the plain-text bytes of "text".
		return new CdaLevel1Document(usr, null, null, null, "en-US", strTypeCode, "Letter", "N", "text".getBytes(), "text/plain");
	}

	@Test
	public void typeCodeFromTheValueSet() throws Exception
	{
		Element code = (Element) document("34133-9").getCda().getElementsByTagNameNS("urn:hl7-org:v3", "code").item(0);
		assertEquals("Summarization of Episode Note", code.getAttribute("displayName"));
		try
		{
			document("99999-9");
			fail("unknown type code accepted");
		}
		catch (CDAException e)
		{
			assertEquals(EnumFaultCode.InvalidTypeCode, e.getFaultCode());
		}
	}
}
