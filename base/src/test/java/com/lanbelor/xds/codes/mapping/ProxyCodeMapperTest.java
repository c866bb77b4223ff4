/*
 * Writes code map files in a temporary configuration folder, points the configuration directory
 * property at it and reloads ProxyCodeMapper. The test reads the handler injection maps through a
 * name filter and resolves property-file paths relative to the folder. It then rewrites one file
 * and reloads, to show that the mapper sees the changed content.
 */
package com.lanbelor.xds.codes.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Test;

import com.lanbelor.configuration.jboss.JBossConfigDir;

/**
 * Reads handler-injection maps from a configuration folder in the shipped format the way
 * HandlerInjections and ProxyDevice do, and sees a changed file after reloadCM.
 */
public class ProxyCodeMapperTest
{
	@Test
	public void readsHandlerInjectionMapsAndPropFilesAndReloads() throws Exception
	{
		File cfg = Files.createTempDirectory("spiritCfg").toFile();
		File proxyMaps = new File(cfg, "codemaps/proxy");
		proxyMaps.mkdirs();
		// The 020 file is written before the 010 file, so getting 010 first below shows that the
		// maps come out in name order and not in the order the files were written.
		write(new File(proxyMaps, "020_Second_HandlerInjection.xml"), "<codeMap><codeItem key=\"active\" value=\"false\"/></codeMap>");
		write(new File(proxyMaps, "010_First_HandlerInjection.xml"), "<codeMap>\n"
				+ "  <codeItem key=\"active\" value=\"true\"/>\n"
				+ "  <codeItem key=\"executionClass\">com.example.FirstHandler</codeItem>\n"
				+ "</codeMap>");
		write(new File(proxyMaps, "PropFiles.xml"), "<codeMap><codeItem key=\"policyDir\" value=\"myPolicies\"/></codeMap>");
		System.setProperty(JBossConfigDir.PROPERTY, cfg.getPath());
		ProxyCodeMapper.instance().reloadCM();

		// The pattern is matched against map names without the .xml extension. It leaves out
		// PropFiles, which is why the size is 2.
		CodeMapper cmapper = ProxyCodeMapper.getCodeMapper().getFilteredCodeMaps(new String[] { ".*_HandlerInjection" });
		assertEquals(2, cmapper.size());
		Iterator<String> it = cmapper.getKeySetIterator();
		CodeMap first = cmapper.getCodeMap(it.next().toString());
		assertEquals("010_First_HandlerInjection", first.getName());
		assertTrue(first.getCIValueBool("active", false));
		assertEquals("com.example.FirstHandler", first.getNotNull("executionClass"));
		assertNull(first.getCIValue("injectionPlace", null));
		assertFalse(cmapper.getCodeMap(it.next().toString()).getCIValueBool("active", true));

		// A key found in PropFiles gives its value as a path under the configuration folder. A
		// missing key falls back to the default name under the same folder.
		assertEquals(new File(cfg, "myPolicies"), ProxyCodeMapper.instance().getPropFile("policyDir", "policies"));
		assertEquals(new File(cfg, "transCounter.prox"), ProxyCodeMapper.instance().getPropFile("transCounterFile", "transCounter.prox"));

		write(new File(proxyMaps, "020_Second_HandlerInjection.xml"), "<codeMap><codeItem key=\"active\" value=\"true\"/></codeMap>");
		// Without this reload the mapper would keep the map it read first, in which active is
		// false.
		ProxyCodeMapper.instance().reloadCM();
		assertTrue(ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("020_Second_HandlerInjection").getCIValueBool("active", false));
	}

	private static void write(File f, String xml) throws Exception
	{
		// Each file gets a UTF-8 XML declaration and a trailing newline, and an existing file is
		// overwritten.
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
