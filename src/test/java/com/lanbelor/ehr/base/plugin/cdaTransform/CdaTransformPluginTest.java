/*
 * Starts the EHR test environment once, takes the CDA transform plug-in from a session and loads a
 * sample consent document from the classpath, and both tests feed those same bytes to the plug-in.
 * One test asks transformCda for its outputs and checks the HTML text, the PDF header and the
 * level 1 wrapper. The other streams the document through renderCda with the class code
 * "unknownClassCode" and reads the rendered stream back.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ehr.base.EhrTestEnv;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CDA transform plug-in as the EHR base runs it: a CDA document rendered to HTML (labels in the
 * request's language), PDF and CDA level 1 with the stylesheet configured for its class code, and
 * rendered by the configured render type (HTML).
 */
public class CdaTransformPluginTest
{
	private static CdaTransformPluginAccess plug;
	private static byte[] cda;

	@BeforeClass
	public static void setUp() throws Exception
	{
		EhrTestEnv.start();
		EhrSessionBase session = EhrTestEnv.session("cdaTransformTest");
		plug = (CdaTransformPluginAccess) session.getPluginAccess(CdaTransformPluginCreator.PLUGIN_NAME);
		cda = FileSystemUtil.readBytesFromStream(CdaTransformPluginTest.class.getClassLoader().getResourceAsStream("cda/SampleConsent.xml"));
	}

	@AfterClass
	public static void tearDown()
	{
		EhrTestEnv.stop();
	}

	@Test
	public void transformToHtmlPdfAndLevel1() throws Exception
	{
		// Class code 57016-8 picks the stylesheet. With de-AT, the HTML must show the German
		// birth-date label and the date in day.month.year form.
		CdaTransformRsp rsp = plug.transformCda(new CdaTransformRq(cda, "57016-8", "de-AT", "", "", "", true, true, true));
		String html = new String(rsp.getHtml(), StandardCharsets.UTF_8);
		assertEquals("text/html", rsp.getHtmlMimeType());
		assertTrue(html, html.contains("Geburtsdatum") && html.contains("02.01.1970") && html.contains("Anna Muster"));
		assertTrue(html, html.contains("The patient agrees to the exchange of her documents."));
		// A PDF is recognised only by its leading %PDF bytes. ISO-8859-1 maps each byte to one
		// char, so the check sees the raw header.
		assertTrue(new String(rsp.getPdf(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		String l1 = new String(rsp.getCdaLevel1(), StandardCharsets.UTF_8);
		// The level 1 output must wrap a PDF in a nonXMLBody and still carry the patient name from
		// the header.
		assertTrue(l1, l1.contains("nonXMLBody") && l1.contains("mediaType=\"application/pdf\"") && l1.contains("Anna"));
	}

	@Test
	public void renderByConfiguredType() throws Exception
	{
		CdaRenderRsp rsp = plug.renderCda(new CdaRenderRq(new ByteArrayInputStream(cda), "unknownClassCode"));
		assertEquals("text/html", rsp.getMimeType());
		String html = new String(FileSystemUtil.readBytesFromStream(rsp.getTransformedCdaStream()), StandardCharsets.UTF_8);
		// Either the English birth-date label or the title text is accepted, so the check does not
		// depend on which of the two the rendered page shows.
		assertTrue(html, html.contains("Date of birth") || html.contains("Patient consent"));
	}
}
