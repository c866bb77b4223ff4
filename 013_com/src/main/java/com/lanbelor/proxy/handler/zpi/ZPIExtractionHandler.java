/*
 * Filters patient identity feed requests on their way through the proxy, and for merges it carries
 * donor identifiers across from the request to the response phase. For the three supported feed
 * actions, handleRq removes every patient id and other-id entry rooted in the configured community
 * domain. For a merge, it also looks up the donor in a local PDQ supplier and saves the donor's
 * community id and SSN extensions as transaction properties. handleRsp then reads those properties
 * back, but only for a merge whose acknowledgement is not AE or CE. It adds them to the merge
 * message's prior registered role and rebuilds the request SOAP message. init must run first, and
 * handleRq before handleRsp on the same transaction.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.extractor.FeedAcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ReplacementOf;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01Subject3;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqRspBaseInjectionHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * The {@link ZPIExtractionHandler} removes community domain identifiers from patient feed messages and,
 * for merge requests, adds the donor's SSN and community ID to the merge request.
 */
public class ZPIExtractionHandler extends ProxyRqRspBaseInjectionHandler {

    /**
     * Keys for the transaction properties that carry plain extension strings from handleRq to
     * handleRsp; the root is added back from the configured domain when the identifier is rebuilt.
     */
    private static final String DONOR_COMMINITY_ID_KEY = "DONOR_COMMINITY_ID_KEY";
    private static final String DONOR_SSN_KEY = "DONOR_SSN_KEY";

    /**
     * Handler configuration keys; init reads each of them once.
     */
    private static final String CFG_KEY_SSN_DOMAIN = "SSNDomain";
    private static final String CFG_KEY_COMMUNITY_DOMAIN = "communityDomain";
    private static final String CFG_KEY_LOCAL_PDQ_SUPPLIER_ENDPOINT = "localPdsEndpoint";

    /**
     * Filled by init; each must be non-null afterwards, or init throws and the handler is not set
     * up.
     */
    private String ssnDomain = null;
    private String communityDomain = null;
    private String localPdsEndpoint = null;
    
    /**
     * Request SOAP actions this handler acts on; any other action passes through both handleRq and
     * handleRsp untouched, since handleRsp only reacts to the 201304 action, which is in this
     * list.
     */
    private static List<String> RQ_SUPPORTED_ACTIONS = Arrays.asList( "urn:hl7-org:v3:PRPA_IN201301UV02",
            "urn:hl7-org:v3:PRPA_IN201302UV02",
            "urn:hl7-org:v3:PRPA_IN201304UV02" );

    public ZPIExtractionHandler() throws Exception, ClassNotFoundException {
        super();
    }

    /**
     * The base init runs first because getCfgValueStr reads the configuration it loads. Missing
     * entries fail fast here, so the request and response paths can use the three fields without
     * null checks.
     */
    @Override
    protected void init( CodeMap handlerCfgMap, int index, ArchiveLogMessage log ) throws Exception, ClassNotFoundException {
        super.init( handlerCfgMap, index, log );
        
        ssnDomain = getCfgValueStr( CFG_KEY_SSN_DOMAIN );
        if( ssnDomain == null )
            throw new Exception( "SSN Domain is NULL!" );
        
        communityDomain = getCfgValueStr( CFG_KEY_COMMUNITY_DOMAIN );
        if( communityDomain == null )
            throw new Exception( "Community Domain is NULL!" );
        
        localPdsEndpoint = getCfgValueStr( CFG_KEY_LOCAL_PDQ_SUPPLIER_ENDPOINT );
        if( localPdsEndpoint == null )
            throw new Exception( "LocaL PDS Endpoint is NULL!" );
        
    }

    @Override
    protected boolean handleRq( ProxyTransaction trans, ProxyService service ) throws Exception {

        // Compared by exact string, so a differently cased or prefixed action is treated as
        // unsupported.
        String rqSoapAction = trans.getAction().getRqAction();

        if( RQ_SUPPORTED_ACTIONS.contains( rqSoapAction ) ) {

            // The patient is edited in place: the two removals below change the lists returned by
            // its getters.
            Patient patient = HL7V3Util.getV3PatientFromFeedMsg( trans );

            // Drops direct ids whose root equals the community domain; ids with a null root are
            // kept because equals is called on the domain string.
            patient.getId().removeIf( ii -> communityDomain.equals( ii.getRoot() ) );
            // An other-ids entry is removed as a whole if any one of its ids has the community
            // root. For example, an entry holding a community id and a regional id disappears
            // entirely, regional id included. Each link of the person chain is null-checked
            // because the person element is optional.
            if( patient.getPatientPerson() != null && patient.getPatientPerson().getValue() != null && ( (Person) patient.getPatientPerson().getValue() ).getAsOtherIDs() != null )
                ( (Person) patient.getPatientPerson().getValue() ).getAsOtherIDs().removeIf( x -> x.getId().stream().filter( ii -> communityDomain.equals( ii.getRoot() ) ).count() > 0 );

            // Merge Message
            if( rqSoapAction.equals( "urn:hl7-org:v3:PRPA_IN201304UV02" ) ) {

                // Unmarshalled separately as the concrete merge type so the replacement and
                // sender/receiver ids can be extracted.
                PRPAIN201304UV02 mergeMessage = (PRPAIN201304UV02) HL7V3Util.getUnmarshaledFeedMsg( trans );

                trans.log().addInfo( "PIXFeedIntegrationForward.forward: Merge Request: Extracting Donor LPID and SSN" );
                // Queries the local PDQ by the replacement (donor) ids with the message's own
                // sender and receiver ids. The flags mean that no match returns null, while more
                // than one match throws.
                PRPAMT201310UV02Patient donorPatient = queryById( DuplicatesResolvedExtractor.extractReplacementIDs( mergeMessage ),
                        DuplicatesResolvedExtractor.extractSenderID( mergeMessage ),
                        DuplicatesResolvedExtractor.extractSenderOrganizationID( mergeMessage ),
                        DuplicatesResolvedExtractor.extractReceiverID( mergeMessage ),
                        DuplicatesResolvedExtractor.extractReceiverOrganizationID( mergeMessage ),
                        trans.log(), false, true );

                // With no donor found, no properties are stored and the request message is left as
                // it was, so handleRsp later adds nothing.
                if( donorPatient != null ) {

                    trans.log().addInfo( "PIXFeedIntegrationForward.forward: Merge Request: Donor NOT NULL, setting CommunityId and SSN values as Transaction Properties." );

                    List<II> donorIds = PatientExtractor.extractGroupedIDs( donorPatient );

                    // More than one community id on the donor throws; a single one with a null
                    // extension yields null and the property is simply not stored.
                    II donorCommunityId = ZPIForward.extractId( donorIds, communityDomain, "CommunityId", false, true );
                    if( donorCommunityId != null )
                        trans.setProxyTransProps( DONOR_COMMINITY_ID_KEY, new TransactionCacheElement<>( donorCommunityId.getExtension() ) );
                    trans.log().addInfo( "PIXFeedIntegrationForward.forward: Merge Request: Donor CommunityId: " + ZPIForward.toHL7Format( donorCommunityId ) );

                    II donorSSN = ZPIForward.extractId( donorIds, ssnDomain, "SSN", false, true );
                    if( donorSSN != null )
                        trans.setProxyTransProps( DONOR_SSN_KEY, new TransactionCacheElement<>( donorSSN.getExtension() ) );
                    trans.log().addInfo( "PIXFeedIntegrationForward.forward: Merge Request: Donor SSN: " + ZPIForward.toHL7Format( donorSSN ) );

                    // The request is rebuilt from mergeMessage and sent to the same endpoint with
                    // the same attachments, replacing the transaction's request message.
                    SOAPMessage soapMsg = ProxyUtil.createSoapRq( trans.getEndPoint(),
                            trans,
                            ZPIForward.toDocument( mergeMessage, MarshallerProvider.getPixManagerMarshaller() ),
                            trans.getAttachs() );

                    trans.setRqMessage( soapMsg );

                }

            }

        }

        return false;

    }

    @Override
    protected boolean handleRsp( ProxyTransaction trans, ProxyService service ) throws Exception {

        // The response path only acts for merge requests; other supported actions were fully
        // handled in handleRq.
        String rqSoapAction = trans.getAction().getRqAction();

        if( rqSoapAction.equals( "urn:hl7-org:v3:PRPA_IN201304UV02" ) ) {

            // The response body is read as a feed acknowledgement so its type code can be checked
            // before any change is made.
            MCCIIN000002UV01 rsp = (MCCIIN000002UV01) MarshallerProvider.getPixManagerUnmarshaller().unmarshal( trans.getRootElemFromRsp() );

            // Only the codes AE and CE stop the enrichment; any other code, including a null one,
            // lets the donor ids be added.
            if( !Arrays.asList( "AE", "CE" ).contains( FeedAcknowledgementExtractor.extractAcknowledgementTypeCode( rsp ) ) ) {

                PRPAIN201304UV02 v3msg = (PRPAIN201304UV02) HL7V3Util.getUnmarshaledFeedMsg( trans );

                try {
                    // A missing property means handleRq found no donor SSN, so nothing is added
                    // for it.
                    TransactionCacheElement<?> transactionProperty = trans.getProxyTransProp( DONOR_SSN_KEY );
                    if( transactionProperty != null ) {
                        // Rebuilt with the SSN domain as root and the stored extension. The cast
                        // chain below assumes the first subject and its first replacementOf exist;
                        // if not, the exception is wrapped at the catch.
                        II id = IdentifierCreator.createIdentifier( ssnDomain, (String) transactionProperty.getElem() );

                        ( (MFMIMT700701UV01Subject3) ( (MFMIMT700701UV01ReplacementOf) ( (PRPAIN201304UV02MFMIMT700701UV01Subject1) v3msg.getControlActProcess()
                                .getSubject().get( 0 ) ).getRegistrationEvent().getReplacementOf().get( 0 ) )
                                        .getPriorRegistration().getSubject1().getValue() ).getPriorRegisteredRole().getId().add( id );
                        trans.log().addInfo( "PIXFeedIntegrationForward.forward: Merge Request: Donor SSN Added to the Merge Request: " + ZPIForward.toHL7Format( id ) );
                    }

                    // Same steps as for the SSN, for the community id; both ids end up on the same
                    // prior registered role.
                    transactionProperty = trans.getProxyTransProp( DONOR_COMMINITY_ID_KEY );
                    if( transactionProperty != null ) {
                        II id = IdentifierCreator.createIdentifier( communityDomain, (String) transactionProperty.getElem() );

                        ( (MFMIMT700701UV01Subject3) ( (MFMIMT700701UV01ReplacementOf) ( (PRPAIN201304UV02MFMIMT700701UV01Subject1) v3msg.getControlActProcess()
                                .getSubject().get( 0 ) ).getRegistrationEvent().getReplacementOf().get( 0 ) )
                                        .getPriorRegistration().getSubject1().getValue() ).getPriorRegisteredRole().getId().add( id );
                        trans.log().addInfo( "PIXFeedIntegrationForward.forward: Merge Request: Donor Community ID Added to the Merge Request: " + ZPIForward.toHL7Format( id ) );
                    }

                    // The enriched merge message replaces the request message of this transaction,
                    // addressed to the same endpoint with the original attachments.
                    SOAPMessage soapMsg = ProxyUtil.createSoapRq( trans.getEndPoint(),
                            trans,
                            ZPIForward.toDocument( v3msg, MarshallerProvider.getPixManagerMarshaller() ),
                            trans.getAttachs() );

                    trans.setRqMessage( soapMsg );

                }
                catch( Exception e ) {
                    // Any failure while enriching, including a cast or index error in the
                    // navigation above, surfaces as this single wrapped exception.
                    throw new Exception( "An error happened when adding the SSN and Community ID to Donor Identifiers", e );
                }
            }
        }

        return false;

    }

    /**
     * Builds a fresh PDQ consumer per call against the local endpoint from init, sends one
     * find-candidates query for all given ids, and returns the first matching patient. The two
     * flags decide whether no match or several matches raise an exception.
     */
    public PRPAMT201310UV02Patient queryById( List<? extends II> ids, II senderDeviceOID, II senderOrgOID, II receiverDeviceOID, II receiverOrgOID, ArchiveLogMessage log,
            boolean errorIfNotFound, boolean errorIfManyFound ) throws Exception {

        PRPAMT201310UV02Patient ret = null;

        // With a null or empty id list no query is sent, and the result is null unless
        // errorIfNotFound turns that into an exception.
        if( ids != null && ids.size() > 0 ) {

            PdqV3Consumer consumer = new PdqV3Consumer();
            consumer.setEndpoint( new URL( localPdsEndpoint ) );
            consumer.setSoapHandler( new ZPISoapLogger( log, "LOCAL PDQ" ) );
            consumer.setSenderDevice( senderDeviceOID );
            consumer.setSenderOrganization( senderOrgOID );
            consumer.setReceiverDevice( receiverDeviceOID );
            consumer.setReceiverOrganization( receiverOrgOID );

            ids.stream().forEach( ii -> consumer.addId( ii ) );
            // Fixed match algorithm name for the local query; the configured match algorithm keys
            // are not used here.
            consumer.setMatchAlgorithm( "QARA" );

            PRPAIN201305UV02 query = consumer.findCandidatesQueryParse();
            PRPAIN201306UV02 response = consumer.findCandidatesQuerySend( query );

            int count = FindCandidatesResponseExtractor.countPatient( response );
            // The count is checked before extraction, so with errorIfManyFound false several
            // matches are tolerated and only the first is returned.
            if( errorIfManyFound && count > 1 )
                throw new Exception( "More Than 1 Patient Found!" );

            // Index 0 is taken whatever the count, so when several matches are allowed the result
            // depends on the supplier's order.
            ret = FindCandidatesResponseExtractor.extractPatient( response, 0 );

        }

        // Also reached after an empty id list, so errorIfNotFound makes an empty input an error.
        if( errorIfNotFound && ret == null )
            throw new Exception( "NO Patient Found!" );

        return ret;

    }

}
