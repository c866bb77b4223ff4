/*
 * Saves a copy of incoming HL7 v3 requests whose SOAP action is one of four PRPA_IN2013xx actions.
 * Each copy is written into the configured output directory as its own .xml file, and every
 * request, stored or not, continues with false returned. init must succeed first, because it
 * rejects a missing or blank directory.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MessageStoreHandler extends ProxyRqBaseInjectionHandler
{
	private static final String CFG_KEY_OUTPUT_DIR = "outputDirectory";
	private String outputDirectory = null;

	/**
	 * Matching is an exact string comparison on the SOAP action; any other action passes through
	 * without being written.
	 */
	private static final List<String> SUPPORTED_ACTIONS = Arrays.asList(
			"urn:hl7-org:v3:PRPA_IN201301UV02",
			"urn:hl7-org:v3:PRPA_IN201302UV02",
			"urn:hl7-org:v3:PRPA_IN201303UV02",
			"urn:hl7-org:v3:PRPA_IN201304UV02");

	public MessageStoreHandler() throws Exception, ClassNotFoundException
	{
	}

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException
	{
		super.init(handlerCfgMap, index, log);

		outputDirectory = getCfgValueStr(CFG_KEY_OUTPUT_DIR);

		// A value that is null or only whitespace fails with MISSING_CONFIG, so handleRq never
		// runs without a target directory.
		if (outputDirectory == null || outputDirectory.trim().length() == 0)
		{
			throw new ProxyException("MISSING_CONFIG", "Configuration missing: " + CFG_KEY_OUTPUT_DIR);
		}
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
	{
		final String soapAction = trans.getAction().getRqAction();
		if (SUPPORTED_ACTIONS.contains(soapAction))
		{
			final ByteArrayOutputStream baos = trans.rootElemToByteArr();
			// A random UUID per file keeps concurrent requests from overwriting each other's
			// copies.
			FileSystemUtil.writeBytesToFile(outputDirectory, UUID.randomUUID().toString() + ".xml", baos.toByteArray());
		}
		
		return false;
	}
}
