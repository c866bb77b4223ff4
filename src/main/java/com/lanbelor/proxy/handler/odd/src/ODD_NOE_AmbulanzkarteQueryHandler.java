/*
 * Turns the documents of an XDS query response into on-demand (ODD) entries. It first groups
 * approved documents that match the class code by their reference ID of the configured type. Each
 * group then gets one ODD entry, built through the base class. The group's author organizations,
 * descriptions, practice setting code and service times are merged into that entry. Its unique ID
 * comes from the patient ID and reference ID, optionally shortened by StringCompressor. The
 * entry's metadata is rendered and added to the response, after which the source documents are
 * removed by default. init must run first, since it reads identifierType, the class code regex and
 * the compression setup.
 */
package com.lanbelor.proxy.handler.odd.src;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.src.base.ODDQueryHandlerBase;
import com.lanbelor.proxy.handler.odd.src.base.ODDSubmitEntry;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.obj.XONProx;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class ODD_NOE_AmbulanzkarteQueryHandler extends ODDQueryHandlerBase {
    /**
     * Reference-ID type used to group documents; with defaultCompressFields it is also spliced
     * unescaped in as the first compression regex.
     */
    private String identifierType = null;
    /**
     * Regular expression that the whole class code node representation must match, since
     * String.matches is used.
     */
    private String classCodeFilter = null;
    /**
     * Stays null when neither compressFields nor any compression flag is on, so unique IDs then
     * carry the raw patient and reference IDs.
     */
    private StringCompressor uidCompressor = null;
    
    public ODD_NOE_AmbulanzkarteQueryHandler() throws Exception, ClassNotFoundException {
        super();
    }
    
    protected void init(CodeMap cfgMap, int chainPos, ArchiveLogMessage alMsg) throws Exception {
        super.init(cfgMap, chainPos, alMsg);
        this.identifierType = super.getCfgValueStrNotNull("identifierType");
        this.classCodeFilter = super.getCfgValueStrNotNull("classCode");
        // Fields are comma-separated regex=key pairs; with defaultCompressFields the three
        // built-in pairs come first and are therefore replaced first.
        String compressFields = super.getCfgValueStr("compressFields");
        if(compressFields != null){
            if(super.getCfgValueBool("defaultCompressFields", false) == true){
                // The doubled backslashes leave the regex \^\^\^& for the literal ^^^&, e.g.
                // '123^^^&1.2&ISO' becomes '123^^^&1.2`1' and then '123`21.2`1'.
                this.uidCompressor = new StringCompressor(this.identifierType+"=`0,&ISO=`1,\\^\\^\\^&=`2,"+compressFields, super.getCfgValueBool("deflatCompressFields", true), super.getCfgValueBool("b64CompressFields", true));
            }else{
                this.uidCompressor = new StringCompressor(compressFields, super.getCfgValueBool("deflatCompressFields", true), super.getCfgValueBool("b64CompressFields", true));
            }
        }else{
            // deflatCompressFields defaults to true here, so an unconfigured handler still gets a
            // deflating compressor without field pairs; b64CompressFields defaults to false in
            // this test but to true when passed on.
            if(    super.getCfgValueBool("deflatCompressFields", true)
                || super.getCfgValueBool("b64CompressFields", false)
                || super.getCfgValueBool("defaultCompressFields", false)
            ){
                if(super.getCfgValueBool("defaultCompressFields", false) == true){
                    this.uidCompressor = new StringCompressor(this.identifierType+"=`0,&ISO=`1,\\^\\^\\^&=`2", super.getCfgValueBool("deflatCompressFields", true), super.getCfgValueBool("b64CompressFields", true));
                }else{
                    this.uidCompressor = new StringCompressor(null, super.getCfgValueBool("deflatCompressFields", true), super.getCfgValueBool("b64CompressFields", true));
                }
            }
        }
        // This handler renders each entry's metadata itself in addODDEntryToQueryRsp via
        // MetadataOnDemandCreator.
        super.skipMetadataCreation = true;
    }
    public StringCompressor uidCompressor(){
        return this.uidCompressor;
    }
    protected ODDSubmitEntry createNewODDEntry(ProxyTransaction trans) throws Exception {
        return super.createNewODDEntryBase(trans);
    }
    public ODDSubmitEntry createNewODDEntryWithArguments(ArchiveLogMessage log, String pid, String srcPID, String l, String f, String bd) throws Exception {
        return super.createNewODDEntryWithArgumentsBase(log, pid, srcPID, l, f, bd);
    }
    protected boolean isODDEntryNeeded(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
        return super.isODDEntryNeededBase(trans, oddSubmitEntry, true);
    }
    public ODDSubmitEntry submitODDEntry(ProxyTransaction trans, ODDSubmitEntry submitEntry) throws Exception {
        // Always throws: this handler only rewrites query responses and never submits entries.
        throw new Exception("submitODDEntry is not supported with handler :"+ODD_NOE_AmbulanzkarteQueryHandler.class.getName());
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addODDEntryToQueryRsp(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
        // The parser comes from the transaction cache, so the documents handled below are those of
        // this transaction's response body.
        XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);
        XdsDoc d;
        XdsDoc newDoc = null;
        XdsDoc oldDoc = null;
        Map<String, XdsDoc> newDocs = new HashMap<String, XdsDoc>();
        Map<String, XdsDoc> oldDocs = new HashMap<String, XdsDoc>();
        XdsDocs docs = parser.getDocs();
        // Groups keyed by reference ID; newDocs and oldDocs hold per group the document with the
        // latest service start and the latest service stop time.
        Map<String, List<XdsDoc>> oddEntries = new HashMap<String, List<XdsDoc>>();
        STL stl = trans.log().stl(); 
        stl.startPart(this.getClass(),"createNOE_AmbulanzkarteODD");
        try{
            stl.debug("having "+docs.size()+" docs in XDS response to handle ODD entries");
            
            for(Iterator<XdsDoc> it=docs.iterator();it.hasNext();){
                d = it.next();
                // Documents without a reference ID of the configured type cannot be grouped and
                // are left as they are.
                String refID = d.getRefIdListValue(this.identifierType, false, trans.log().stl());
                if(refID == null){
                    stl.trace("NO refIDValue found with identifierType '"+this.identifierType+"' ignore DOC :"+d.getId());
                    continue;
                }
                String status = XdsDoc.T_Status.getXValue(d).value();
                // Case-insensitive substring test, so any status text containing 'approved'
                // passes.
                if(status.toLowerCase().indexOf("approved") == -1){
                    stl.trace("ignore NON approved doc '"+status+"' with id :"+d.getId());
                    continue;
                }
                String objType = XdsDoc.T_ObjectType.getXValue(d).value();
                // Documents with this fixed object type are skipped and never join a group.
                if(objType.equals("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248")){
                    stl.trace("ignore ODD doc '"+objType+"' with id :"+d.getId());
                    continue;
                }
                String classCode = XdsDoc.T_ClassCode.getXValue(d).getNodeRepresentation();
                if(classCode.matches(this.classCodeFilter)==false){
                    stl.trace("ignore not matching classCodeFilter '"+this.classCodeFilter+"' doc '"+classCode+"' with id :"+d.getId());
                    continue;
                }
                //
                // catch the newest and oldest time of the document to be used at the ODD value
                //
                newDoc = newDocs.get(refID);
                oldDoc = oldDocs.get(refID);
                // Only dates with a value are stored, so a stored document always has a time,
                // which the comparison with newDoc relies on.
                XdsValueDate cd = XdsDoc.T_ServiceStartTime.getXValue(d);
                if(cd != null && cd.value() != null ){
                    if(newDoc == null || cd.value().getTime() > XdsDoc.T_ServiceStartTime.getXValue(newDoc).value().getTime()){
                        newDoc = d;
                        newDocs.put(refID, d);
                        stl.trace("set newest doc "+cd.value()+" / "+d.getId());
                    }
                }
                cd = XdsDoc.T_ServiceStopTime.getXValue(d);
                if(cd != null && cd.value() != null ){
                    // The greater stop time wins, e.g. stops at 10:00 and 12:00 keep the 12:00
                    // document.
                    if(oldDoc == null || cd.value().getTime() > XdsDoc.T_ServiceStopTime.getXValue(oldDoc).value().getTime()){
                        oldDoc = d;
                        oldDocs.put(refID, d);
                        stl.trace("set oldest doc "+cd.value()+" / "+d.getId());
                    }
                }
                List<XdsDoc> oneODD = oddEntries.get(refID);
                if(oneODD == null){
                    stl.debug("add new ODD for refID :"+refID);
                    oneODD = new ArrayList<XdsDoc>();
                    oddEntries.put(refID, oneODD);
                }
                stl.debug("add new doc '"+d.getId()+"' to refID ODD :"+refID);
                oneODD.add(d);
            }
            Iterator<XdsDoc> odds;
            Set<String> odds_s = oddEntries.keySet();
            // One ODD entry per group; HashMap iteration gives no fixed order between groups.
            for(Iterator<String> it=odds_s.iterator();it.hasNext();){
                String oddRefID = it.next();
                ODDSubmitEntry oddEntry = super.createNewODDEntryBase(trans);
                List<XdsDoc> docd4One = oddEntries.get(oddRefID);
                oddEntry.getDoc().getReferenceIdList().add(oddRefID);
                //
                // update author
                Set<String> authPerson = new HashSet<String>();
                // Organization names are deduplicated in a HashSet, so their order in the joined
                // value is unspecified.
                for(odds=docd4One.iterator();odds.hasNext();){
                    d = odds.next();
                    XdsValueStringList authors = XdsDoc.T_AuthorInstitution.getXValue(d);
                    if(authors != null && authors.value() != null){
                        for(String ax : (ArrayList<String>)(ArrayList)authors.value()){
                            String o = (String)new XONProx(ax).getOrganizationName();
                            authPerson.add(o);
                        }
                    }
                }
                String newVal = "";
                String[] aArr = authPerson.toArray(new String[authPerson.size()]);
                for( int i=0;i<aArr.length;i++){
                    if( i < aArr.length-1){
                        newVal += aArr[i]+",";
                    }else{
                        newVal += aArr[i];
                    }
                }
                stl.debug("new author metadata '"+newVal);
                // With no institution names the author from createNewODDEntryBase is kept;
                // otherwise it is replaced by a single author holding the comma-joined names, e.g.
                // 'A,B'.
                if(newVal.length() > 0){
                    oddEntry.getDoc().getAuthor().clear();
                    List<String> authors = new ArrayList<String>();
                    authors.add(newVal);
                    oddEntry.getDoc().getAuthor().add(new AuthorMetadata(authors,newVal,null));
                }
                //
                // update description
                Set<String> comments = new HashSet<String>();
                // Identical descriptions collapse into one; distinct ones are comma-joined in set
                // order, and they replace the description only when the result is not empty.
                for(odds=docd4One.iterator();odds.hasNext();){
                    d = odds.next();
                    comments.add(XdsDoc.T_Description.getXValue(d).value());
                }
                newVal = "";                
                aArr = comments.toArray(new String[comments.size()]);
                for( int i=0;i<aArr.length;i++){
                    if( i < aArr.length-1){
                        newVal += aArr[i]+",";
                    }else{
                        newVal += aArr[i];
                    }
                }
                if(newVal.length() > 0){
                    oddEntry.getDoc().setDescription(newVal);
                    stl.debug("new description '"+newVal);
                }
                //
                // catch PracticeSettingCodes
                XdsValueClassification pCodes = null;
                // The last document in the group that has a practice setting code decides the
                // entry's code.
                for(odds=docd4One.iterator();odds.hasNext();){
                     d = odds.next();
                     XdsValueClassification v =  XdsDoc.T_PracticeSettingCode.getXValue(d);
                     if(v != null && v.value() != null ){
                         pCodes = v;
                     }
                }
                if(pCodes != null){
                    stl.debug("new practiceSettingCode '"+pCodes);
                    oddEntry.getDoc().setPracticeSettingCode(new IHEClassification(pCodes.getNodeRepresentation(),pCodes.getValue(),pCodes.getSchemas()));
                }
                newDoc = newDocs.get(oddRefID);
                oldDoc = oldDocs.get(oddRefID);
                // A group only appears in newDocs or oldDocs when one of its documents carried
                // that date, so otherwise the time is not set here.
                if(newDoc != null){
                    // The date's original string form is copied rather than a reformatted Date.
                    oddEntry.getDoc().setServiceStartTime(XdsDoc.T_ServiceStartTime.getXValue(newDoc).getOrgStrValue());
                    stl.debug("new ServiceStartTime '"+oddEntry.getDoc().getServiceStartTime());
                }
                if(oldDoc != null){
                    oddEntry.getDoc().setServiceStopTime(XdsDoc.T_ServiceStopTime.getXValue(oldDoc).getOrgStrValue());
                    stl.debug("new ServiceStopTime '"+oddEntry.getDoc().getServiceStopTime());
                }
                // The marker separates patient ID and reference ID in the unique ID, so neither
                // part may contain it or the split would be ambiguous.
                if(oddEntry.getDoc().getPatientID().indexOf("|-|") != -1){
                    throw new Exception("patID includes marker |-|");
                }
                if(oddRefID.indexOf("|-|") != -1){
                    throw new Exception("oddRefId includes marker |-|");
                }
                // E.g. patient P and reference R give 'P|-|R', which is compressed if a compressor
                // exists and appended to the configured OID root after a dot.
                String uidExt = oddEntry.getDoc().getPatientID()+"|-|"+oddRefID;
                if(this.uidCompressor != null){
                    uidExt = this.uidCompressor.compress(uidExt);
                }
                oddEntry.getDoc().setUniqueID(this.getRootForODDUIDs()+"."+uidExt);
                stl.debug("uniqueID is '"+oddEntry.getDoc().getUniqueID()+", length :"+uidExt.length());
                // Renders the entry's document and submission set into the metadata request stored
                // on the entry, which the base class then adds to the response.
                Document doc = (Document)new MetadataOnDemandCreator(oddEntry.getDoc(), oddEntry.getSs(), null).create();
                oddEntry.setMetadataDocRq(doc);
                super.addODDEntryToQueryRspBase(trans, oddEntry);
                // Enabled unless configured off, this removes every grouped source document after
                // its entry is added, so the response shows the aggregate instead.
                if(super.getCfgValueBool("removeUsedDocuments",true)){
                    for(Iterator it1=docd4One.iterator();it1.hasNext();){
                        d = (XdsDoc)it1.next();
                        stl.debug("remove original doc '"+d.getId()+"'");
                        d.remove(true);
                    }
                }
                //
                // mark the response as changed
                //
                trans.setRspChanged(true);
            }
        }finally{
            // Closes the log part opened before the try, even when building an entry throws.
            stl.stopActPart();
        }
    }
    protected void filterQueryRsp(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
        super.filterQueryRspBase(trans, oddSubmitEntry);
    }
    /**
     * Round-trip demo that prints a sample ID and its length after deflate-only compression and
     * again after decompression.
     */
    public static void main(String[] args) throws Exception{
        String id = "004.147335975078611^^^&1.2.40.0.10.1.6.1.0.1.990.1.1.7.1&ISO|-|ambulanzkarte1^^^&1.2.40.0.10.1.6.1.0.1.990.1.1.7.1&ISO^1.2.40.0.10.1.6.1.AC";
        System.out.println(id);
        System.out.println(id.length());
        StringCompressor compressor = new StringCompressor(null, true, false);
        id = compressor.compress(id);
        System.out.println(id);
        System.out.println(id.length());
        id = compressor.decompress(id);
        System.out.println(id);
        System.out.println(id.length());
    }

}
