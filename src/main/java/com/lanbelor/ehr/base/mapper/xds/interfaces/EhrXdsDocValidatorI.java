/*
 * Declares what a validator for XDS document and folder client DTOs offers: flagging a document or
 * folder, building a loader URI for a document, and reporting its used XDS setting and whether it
 * is self XCA.
 */
package com.lanbelor.ehr.base.mapper.xds.interfaces;

import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;

public interface EhrXdsDocValidatorI {

	String getUsedXdsCons();

	boolean isSelfXca();

	void flagDoc(DocumentClientDto documentClientDto) throws Exception;

	void flagFolder(FolderClientDto folderClientDto) throws Exception;

	void createLoaderUri(DocumentClientDto documentClientDto);

}
