/*
 * Reads a policy template XML file, converts its root element into a PolicySet and prints that set
 * with its policy count.
 */
package com.lanbelor.ehr.base.plugin.pap.test;

import com.lanbelor.ehr.base.plugin.pap.converter.XMLTemplateToPolicySetConverter;
import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;

import org.w3c.dom.Document;

public class TestPapPlugin

{

	public static void main( String[] args ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, EhrException, Exception

	{

		// The relative path resolves against the working directory, so the program must start from
		// the directory that holds the Pap folder.
		File objTemplate =

		new File( "." + File.separator + "Pap" + File.separator + "policy_template5.xml" );

		Document xmlTempDocument =

		new XmlReader().read( objTemplate );

		// The converter receives only the root element.
		PolicySet objPolSetTemp =

		XMLTemplateToPolicySetConverter.createPolicySetFromTemplate( xmlTempDocument.getDocumentElement() );

		System.out.println( objPolSetTemp.toString() );

		System.out.println( "+++++++++++++++++count: " + objPolSetTemp.getPolicyList().size() );
	}

}
