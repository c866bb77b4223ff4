/*
 * Callback interface that lets a caller inspect or change created XDS metadata before it is sent.
 */
package com.lanbelor.proxy.handler.odd.src.base;

import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Document;

public interface AfterMetadataCreation
{
	public void afterMetadataCreation(ODDSubmitEntry submitEntry, Document doc, ArchiveLogMessage log) throws Exception;
}
