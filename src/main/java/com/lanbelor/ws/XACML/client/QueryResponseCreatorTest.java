/*
 * Reads a stored XML query response from the classpath, parses it into patient content, maps that
 * to a client DTO, builds a new response document from the DTO and prints it to standard output.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.ehr.base.mapper.xds.EhrXdsConsMapper;
import com.lanbelor.proxy.sws.mapper.QueryResponseCreator;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.cldtoehr.xds.PatientContentClientDto;

import java.io.InputStream;

import org.w3c.dom.Document;

public class QueryResponseCreatorTest {
	public static void main(String[] args) throws Exception {
		QueryResponseCreatorTest qrct = new QueryResponseCreatorTest();
		qrct.test();
	}

	public void test() throws Exception {
		XmlReader reader = new XmlReader();
		Document response = reader.read(getInputStream("XCAQRSP.xml"));
		ResultParser rp = new ResultParser();
		PatientContent content = rp.parseAll(null, response.getDocumentElement(), false);
		new EhrXdsConsMapper() {};
		PatientContentClientDto dto = EhrXdsConsMapper.mapPatientContentToDto(content, null, null);
		QueryResponseCreator qrc = new QueryResponseCreator();
		Document xml = qrc.create(dto, null);
		new XmlSerializer().serialize(xml, System.out);
	}

	private InputStream getInputStream(String path) {
		InputStream in = null;
		// A null class loader means the bootstrap loader, so the class's own lookup is used; it
		// resolves a name without a leading slash relative to this package.
		if (QueryResponseCreatorTest.class.getClassLoader() == null) {
			in = QueryResponseCreatorTest.class.getResourceAsStream(path);
		} else {
			in = QueryResponseCreatorTest.class.getClassLoader().getResourceAsStream(path);
			// Falls back to the system class loader; the result stays null if neither finds the
			// file.
			if (in == null) {
				in = ClassLoader.getSystemResourceAsStream(path);
			}
		}
		return in;
	}

}
