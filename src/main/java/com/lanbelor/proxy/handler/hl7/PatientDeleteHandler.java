/*
 * Checks an HL7v3 patient message with action PRPA_IN201303UV02 and throws before it passes on if
 * any registry still holds documents for the patient. handleRq maps the message ids to Hl7PatId,
 * keeps exactly one id from srcDomain, runs a pixQ for it, and keeps the ids whose root is listed
 * in xdsDomains. It then queries the registry of each domain. Each failed check throws a
 * PatientDeleteException with its own code, and other actions are passed over untouched.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * PatientDeleteHandler 
 * <hr/>
 * - intercepts the incoming HL7 Patient Delete Message <br/>
 * - using the patientId within the delete message, a pixQ is performed <br/>
 * - for the found Pids in the configured XDS-Domains <br/>
 * 	a XdsQ is performed against the corresponding XdsRegistries <br/>
 * - if NO Document is found, the Patient may be deleted <br/>
 * - if a Document is found, an exception is thrown <br/>
 * <hr/>
 * 
 * <p>
 * The handler returns false.<br/>
 * <p>
 * cfg:<br/>
 * <xmp>
 *  <handler>
 *      <handlerClass>com.lanbelor.proxy.handler.hl7.PatientDeleteHandler</handlerClass>
 *      <active>true</active>
 *      <cfg>
 *          <srcDomain>1.2.3.4.5.100</srcDomain>
 *          <xdsDomains>1.2.3.4.5.200.1;1.2.3.4.5.200.2;</xdsDomains>
 *      </cfg>
 *  </handler>
 * </xmp>
 * <p>
 * cfg: type: description:
 * srcDomain 	 String 	Domain for performing the pixQ
 * xdsDomains 	 String 	Domainlist to match with Pids from pixQ in order to perform XdsQ
 * <p>
 */
public class PatientDeleteHandler extends ProxyRqBaseInjectionHandler
{

    /**
     * Prefix for log lines; getSimpleName yields "PatientDeleteHandler".
     */
    protected String    handlerName = PatientDeleteHandler.class.getSimpleName();
    
    /**
     * Key names of the two entries read from the handler cfg.
     */
    private static final String CFG_KEY__SRCDOMAIN = "srcDomain";
    private static final String CFG_KEY__XDSDOMAINS = "xdsDomains";
    
    public PatientDeleteHandler() throws Exception, ClassNotFoundException
    {
        super();
    }

    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException
    {
        super.init(handlerCfgMap, index, log);
    }
    
    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
    {
        String soapAction = trans.getAction().getRqAction();
        
        // Every other action returns false at once without touching the message.
        if (!"urn:hl7-org:v3:PRPA_IN201303UV02".equals(soapAction))
        {
            // not valid for this handler
            return false;
        }
        
        ArchiveLogMessage log = trans.log();
        
        Patient pat = HL7V3Util.getV3PatientFromFeedMsg(trans);
        if (pat == null)
        {
            throw new PatientDeleteException(PatientDeleteException.Code.NoPatFound);
        }

        List<? extends II> IIs = pat.getId();
        if(IIs == null || IIs.size() == 0)
        {
            throw new PatientDeleteException(PatientDeleteException.Code.NoPidsFound);
        }
        
        log.addFinest(handlerName + ".handleRq: got '" + IIs.size() + "' pids");
                
        // Because the value is passed to _filterForDomain, it may also be a ';'-separated list.
        String srcDomain = getCfgValueStr(CFG_KEY__SRCDOMAIN);
        log.addFinest(handlerName + ".handleRq: configured " + CFG_KEY__SRCDOMAIN + ": " + srcDomain);
        
        if (srcDomain == null || srcDomain.trim().length() == 0)
        {
            throw new PatientDeleteException(PatientDeleteException.Code.MissingCfg, CFG_KEY__SRCDOMAIN);
        }
        
        // Exactly one id may match; for example two ids rooted in srcDomain, or none, both give
        // NoSrcPidFound.
        List<Hl7PatId> srcIds = _filterForDomain(_mapII(IIs), srcDomain);
        if (srcIds.size() != 1)
        {
            throw new PatientDeleteException(PatientDeleteException.Code.NoSrcPidFound);
        }       
        
        Hl7PatId srcPid = srcIds.get(0);
        log.addInfo(handlerName + ".handleRq: found srcPid for perfoming pixQ: " + srcPid.createBestPatId());

        // All linked ids returned by the pixQ for the single source id; they feed the domain
        // filter below.
        ArrayList<Hl7PatId> allPids = ProxyPixQ.getPIDs(service, srcPid, trans);        
        log.addInfo(handlerName + ".handleRq: allPids after pixQ:\n" + _dumpPid(allPids));
        
        if (allPids == null || allPids.size() == 0)
        {
            throw new PatientDeleteException(PatientDeleteException.Code.NoPidsFoundAfterPixQ);
        }
        
        String xdsDomains = getCfgValueStr(CFG_KEY__XDSDOMAINS);
        log.addFinest(handlerName + ".handleRq: configured " + CFG_KEY__XDSDOMAINS + ": " + xdsDomains);
        
        if (xdsDomains == null || xdsDomains.trim().length() == 0)
        {
            throw new PatientDeleteException(PatientDeleteException.Code.MissingCfg, CFG_KEY__XDSDOMAINS);
        }
        
        // xdsDomains is non-blank here, so the filter always applies; if no linked id lies in a
        // listed domain the loop does not run and the delete is allowed.
        List<Hl7PatId> allXdsPids = _filterForDomain(allPids, xdsDomains);
        log.addFinest(handlerName + ".handleRq: allXdsPids:\n" + _dumpPid(allXdsPids));
        
        for (Hl7PatId xdsPid : allXdsPids)
        {
            // The registry address is looked up from the domain root of each id, so ids in
            // different domains can go to different registries.
            String xdsRegUrl = ProxyUtil.getRegistryUrl(trans, xdsPid.getDomainId(), this);
        
            log.addInfo(handlerName + ".handleRq: performing xdsQ with Pid: " + xdsPid.createXdsPatId() + " to XdsRegistry: " + xdsRegUrl);

            SOAPMessage soap = 
                ProxyXdsConsumer
                    .instance().queryDocs(xdsPid.createXdsPatId(), null, trans, xdsRegUrl);

            XdsQRspSubRqParser parserQuery = new XdsQRspSubRqParser(soap.getSOAPBody());
            parserQuery.preParseQueryOrRegister(log);
            
            XdsDocs docs = parserQuery.getDocs();

            // The first registry that returns any document ends the check; later domains are not
            // queried.
            if (docs.size() != 0)
            {
                log.addError(handlerName + ".handleRq: found document(s) related to the patient, can not allow delete of patient!");
                throw new PatientDeleteException(PatientDeleteException.Code.DocFound);
            }
        }
        
        log.addInfo(handlerName + ".handleRq: found NO document(s) related to the patient, will now delete this patient");
        
        return false;
    }

    /**
     * An id is kept when its root equals one of the ';'-separated entries of the configured string. For example, root
     * 1.2.3.4.5.200.1 is found in "1.2.3.4.5.200.1;1.2.3.4.5.200.2;". A blank config returns the
     * input list unchanged.
     */
    private List<Hl7PatId> _filterForDomain(List<Hl7PatId> ids, String domains)
    {
        if(domains == null || domains.trim().length() == 0)
        {
            return ids;
        }
        
        List<Hl7PatId> filteredIds = new ArrayList<Hl7PatId>();
        
        for (Hl7PatId id : ids)
        {
            String assAuthId = id.getDomainId();
            // Entries are trimmed, so "a; b" matches root "b".
            for (String domain : domains.split(";"))
            {
                if (domain.trim().equals(assAuthId))
                {
                    filteredIds.add(id);
                    // Break keeps each id at most once even when a domain is listed twice.
                    break;
                }
            }
        }
        
        return filteredIds;
    }
    
    /**
     * A null or empty input gives an empty list, which the caller then rejects via NoSrcPidFound.
     */
    private List<Hl7PatId> _mapII(List<? extends II> iis)
    {
        List<Hl7PatId> ids = new ArrayList<Hl7PatId>();
        
        if(iis != null && iis.size() > 0)
        {
            for(II ii : iis)
            {
                ids.add(_mapII(ii));
            }
        }
        
        return ids;
    }
    
    /**
     * Extension becomes the patient id, root the domain id, assigningAuthorityName the namespace,
     * with domain type fixed to "ISO"; a null entry maps to null.
     */
    private Hl7PatId _mapII(II ii)
    {
        if(ii != null)
        {
            Hl7PatId id = new Hl7PatId();
            id.setPatId(ii.getExtension());
            id.setDomainId(ii.getRoot());
            id.setDomainType("ISO");
            id.setNameSpace(ii.getAssigningAuthorityName());
            return id;
        }
        
        return null;
    }
    
    /**
     * One toShortString line per id, each ended by a newline, for the log.
     */
    private String _dumpPid(List<Hl7PatId> pids)
    {
        StringBuffer sb = new StringBuffer();

        for(Hl7PatId pid : pids)
        {
            sb.append(pid.toShortString() + "\n");
        }

        return sb.toString();
    }
}
