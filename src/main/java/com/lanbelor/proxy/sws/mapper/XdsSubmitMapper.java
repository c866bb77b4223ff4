/*
 * Turns a received SOAP submission into an XdsSrcSubmitReq that carries a patient with two
 * identifiers and a source submission with documents, an optional folder and a submission set. map
 * parses the message into _pc. It then calls _fillSrcSubm before _fillPatient, because only
 * _fillSrcSubm sets _ssDto, _xdsPatId and _locPatId, and _fillPatient reads them. Each document's
 * content bytes are read from the same SOAP message by the document's UUID. _patDto and _srcSub
 * are created once per instance and filled in place. Any missing piece ends the mapping with an
 * Exception whose message is a code string.
 */
package com.lanbelor.proxy.sws.mapper;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.ehr.base.mapper.xds.EhrXdsConsMapper;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitReq;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.PatientContentClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;

import java.util.ArrayList;

import javax.xml.soap.SOAPMessage;

public class XdsSubmitMapper
{
    /**
     * Parse result of the SOAP message; map sets it, and _fillSrcSubm reads it.
     */
    private PatientContent _pc = null;
    
    /**
     * Holds the last submission set seen. If there are top-level documents and a folder, the
     * folder's set is taken second and wins.
     */
    private SubmissionSetClientDto _ssDto = null;
    private SourceSubmissionClientDto _srcSub = new SourceSubmissionClientDto();
    private EhrPatientClientDto _patDto = new EhrPatientClientDto();
    
    /**
     * The XDS id comes from the submission set's patient id. The local id comes from the source
     * record target id of the first document, and the folder's first document overrides the
     * top-level one.
     */
    private String _xdsPatId = null;
    private String _locPatId = null;
    
    private SOAPMessage _soap = null;
    
    private ArchiveLogMessage _log = null;
    
    public XdsSubmitMapper(SOAPMessage soap, ArchiveLogMessage log)
    {
        this._soap = soap;
        this._log = log;
    }
    
    /**
     * The order matters: parse, then fill the submission (which sets the ids), then fill the
     * patient from those ids.
     */
    public XdsSrcSubmitReq map() throws Exception
    {
        this._pc = new ResultParser().parseAll(this._soap);
        
        this._fillSrcSubm();
        this._fillPatient();
        
        XdsSrcSubmitReq rq = new XdsSrcSubmitReq();
        rq.setPatient(this._patDto);
        rq.setSrcSubmission(this._srcSub);
        
        return rq;
    }
    
    
    private void _fillSrcSubm() throws Exception
    {
        // The whole parse result is mapped to client DTOs, and documents and folders are then read
        // from it separately.
        PatientContentClientDto pcDto = EhrXdsConsMapper.mapPatientContentToDto(this._pc, null, null);
        ArrayList<DocumentClientDto> docDtos = pcDto.getDocuments();
        ArrayList<FolderClientDto> folderDtos = pcDto.getFolders();
        
        // The first top-level document supplies the submission set and the local id. Every
        // document in the list must have an attachment, or the mapping ends.
        if(docDtos != null && docDtos.size() > 0)
        {
            this._setSubSet(docDtos.get(0).getSubmissionSet());
            this._setLocPid(docDtos.get(0));
            this._setAttachmentToDocDto(docDtos);
            this._srcSub.setDocuments(docDtos);
        }
        
        if(folderDtos != null && folderDtos.size() > 0)
        {
            // With two or more folders, mapping stops with ONLY_ONE_FOLDER_ALLOWED. With exactly
            // one, it goes on.
            if(pcDto.getFolders().size() != 1)
                throw new Exception("ONLY_ONE_FOLDER_ALLOWED");
            
            FolderClientDto folderDto = pcDto.getFolders().get(0);
            
            this._checkFolderCreate(folderDto);
            
            this._setSubSet(folderDto.getSubmissionSet());
            
            this._srcSub.setFolder(folderDto);
            
            ArrayList<DocumentClientDto> folderDocDtos = folderDto.getDocuments();
            
            if(folderDocDtos != null && folderDocDtos.size() > 0)
            {
                this._setAttachmentToDocDto(folderDocDtos);
            
                // Folder documents are appended after any top-level documents in the same list, so
                // the request lists top-level documents first. With no top-level documents, the
                // folder's list is used as it is.
                if(this._srcSub.getDocuments() != null)
                    this._srcSub.getDocuments().addAll(folderDocDtos);
                else
                    this._srcSub.setDocuments(folderDocDtos);
            
                this._setLocPid(folderDocDtos.get(0));
            }
        }
        
        // Set only if at least one document or a folder was present. With neither, this throws
        // MISSING_SUBSET.
        if(this._ssDto == null)
            throw new Exception("MISSING_SUBSET");
        
        this._srcSub.setSubmissionSet(this._ssDto);
    }
    
    
    private void _fillPatient() throws Exception
    {
        // The XDS id is added with XDS and LocalXDS flags before the local id is checked, so both
        // ids are required for a request to be returned.
        if(this._xdsPatId == null)
            throw new Exception("MISSING_XDS_PID");
        
        EhrPIDClientDto xdsPidDto = Hl7PatId.createHl7PatIdFromXdsPatID(this._xdsPatId).createPix();
        xdsPidDto.setFlagXDS();
        xdsPidDto.setFlagLocalXDS();
        this._patDto.addPid(xdsPidDto);
        
        
        if(this._locPatId == null)
            throw new Exception("MISSING_LOC_PID");
        
        // The local id is parsed with the same XDS-format parser as the XDS id, then flagged PI
        // and LocalPI.
        EhrPIDClientDto locPidDto = Hl7PatId.createHl7PatIdFromXdsPatID(this._locPatId).createPix();
        locPidDto.setFlagPI();
        locPidDto.setFlagLocalPI();
        this._patDto.addPid(locPidDto);
    }
    
    private void _setSubSet(SubmissionSetClientDto subSetDto)
    {
        this._ssDto = subSetDto;
        this._xdsPatId = this._ssDto.getPatientId();
    }
    
    
    private void _checkFolderCreate(FolderClientDto folderDto)
    {
        String uuid = folderDto.getUUID();
        
        // A null UUID leaves the flag unchanged. A value such as "Folder01" sets createFolder,
        // while one starting with "urn:uuid:" does not.
        if(uuid != null && !uuid.startsWith("urn:uuid:"))
        {
            this._log.addInfo("XdsSubmitMapper._checkFolderCreate: folderUUID not 'urn:uuid:...' -> createFolder= true");
            folderDto.setCreateFolder(true);
        }
    }
    
    private void _setLocPid(DocumentClientDto docDto)
    {
        this._locPatId = docDto.getSourceRecordTargetId();
    }
    
    
    private void _setAttachmentToDocDto(ArrayList<DocumentClientDto> docDtos) throws Exception
    {
        for(DocumentClientDto docDto : docDtos)
        {
            this._log.addInfo("XdsSubmitMapper._setAttachmentToDocDto: uuid= " +docDto.getUUID());
            
            // Documents are handled in list order. The first one with a null or empty attachment
            // throws NO_ATTACHMENT_FOR_UUID, and documents before it keep the bytes already set.
            byte[] bytes = XdsUtil.getSubmitAttachForUUID(this._soap, docDto.getUUID(), this._log);
            
            if(bytes == null || bytes.length == 0)
                throw new Exception("NO_ATTACHMENT_FOR_UUID");
            
            docDto.setBytes(bytes);
        }
    }
}
