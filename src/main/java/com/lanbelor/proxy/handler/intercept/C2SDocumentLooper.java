/*
 * Chooses an access policy for each XDS document in a transaction and records it, with the
 * documents it covers, in a caller-supplied map keyed by policy id. The constructor reads a permit
 * policy and a deny policy from the JBoss configuration directory and caches their PolicySet ids.
 * loopOverDocuments reads each document's author NPI and patient id, can map the patient id
 * through a PIX query, and checks the author against the npi-mappings file. Art42 authors get the
 * permit policy, a repository policy or the deny policy, depending on the assertion's recipient
 * subject; other authors get the patient's consent policy from the repository, with permit as the
 * fallback. The caller owns the maps and reads them after the call.
 */
package com.lanbelor.proxy.handler.intercept;

import ca.uhn.hl7v2.parser.PipeParser;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.generalpurpose.utils.filesystem.exception.FileSystemUtilException;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.C2SNPIParser;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import javax.naming.NamingException;

import org.apache.xml.security.utils.Base64;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This class manages the Consent2Share (C2S) part of the logic.
 * It interacts with other modules using the PolicyAndDocContainer.
 * 
 *
 */
public class C2SDocumentLooper
{
	
	/**
	 * Parsed permit policy, null if the JBoss file could not be read; its root element is handed
	 * directly to every container that falls back to permit.
	 */
	private Document defaultPolicy;
	/**
	 * Parsed deny policy, loaded and shared in the same way as the permit policy.
	 */
	private Document defaultDenyPolicy;
	/**
	 * PolicySetId of the permit policy, read once in the constructor; it is the key prefix for
	 * permit entries, followed by the loop counter so that each document gets its own map entry.
	 */
	private String defaultPolicyId;
	/**
	 * PolicySetId of the deny policy, used as the key prefix for deny entries in the same way.
	 */
	private String defaultDenyPolicyId;
	
	/**
	 * Loads both policies through getJBossConfiguration and extracts their ids; if either file is
	 * absent that method returns null, and the getDocumentElement calls below then throw a
	 * NullPointerException.
	 */
	public C2SDocumentLooper ( ArchiveLogMessage l ) throws GeneralSAMLException
	{
		this.defaultPolicy = this.getJBossConfiguration ( l, "C2SDefaultPolicy.xml" );
		this.defaultDenyPolicy = this.getJBossConfiguration ( l, "C2SDefaultDenyPolicy.xml" );
		// SAML2Utils.fromElement turns the DOM element into an OpenSAML PolicySetType, and the
		// cast assumes the file's root is a PolicySet.
		PolicySetType policySet = ( PolicySetType ) SAML2Utils.fromElement ( this.defaultPolicy.getDocumentElement () );
		this.defaultPolicyId = policySet.getPolicySetId (); 
		PolicySetType policySetDeny = ( PolicySetType ) SAML2Utils.fromElement ( this.defaultDenyPolicy.getDocumentElement () );
		this.defaultDenyPolicyId = policySetDeny.getPolicySetId ();
	}
	
	
	
	/**
	 * Fills policyIdMap with one PolicyAndDocContainer per policy decision, and may set the
	 * intermediaryNPI flag in mapToPassToXACMLRequest; polrep and policyCombiningAlgorithm are
	 * passed to the policy repository client, and pixurl and consent2shareDomainValue drive the
	 * optional PIX lookup.
	 */
	public void loopOverDocuments ( ProxyTransaction trans,
	                                HashMap<String, Object> mapToPassToXACMLRequest,
	                                XdsDocs docs,
	                                HashMap<String, PolicyAndDocContainer> policyIdMap,
	                                String policyCombiningAlgorithm,
	                                String polrep,
	                                String pixurl,
	                                String consent2shareDomainValue,
	                                boolean isRetrieve ) throws Exception
	{
		
		ArchiveLogMessage l = trans.log ();
		
		// The authentication assertion from the transaction's token is the only source of the
		// recipient NPI used in the art42 branch.
		Assertion assertion = trans.getMXUAToken ().getSamResult ().getAuthnAssertionOpensaml ();
		
		if (assertion == null)
		{
			l.addFinest ( "C2SDocumentEnforcement: assertion is null and this can't be in C2S" );
			throw new NullPointerException ( "The assertion is null" );
		}
		
		// For each document a policy is chosen and stored, together with the document,
		// in the policyIdMap (see the pseudo code written to the log below)
		
		l.addFinest ( "C2SDocumentEnforcement: Looping" );
		
		// This is to store the npi value from the documents
		String intermediaryNpi = null;
		
		l.addFinest ( "for ( Documents : doc ) {" );
		
		l.addFinest ( "//   if ( assertion.isPresent ) {" );
		
		l.addFinest ( "   AuthorPerson = getFromMetadata(doc);" );
		l.addFinest ( "   PatientID = getFromMetadata(doc);" );
		
		l.addFinest ( "   if ( authorPersonIsInConfigurationNPIFile(AuthorPerson) ) {" );
		l.addFinest ( "      recipientNPI = Assertion.getRecipientNPI;" );
		
		l.addFinest ( "      if ( recipientNPI!=null) {" );
		
		l.addFinest ( "         if ( recipientNPI == intermediaryNPI ) {" );
		l.addFinest ( "            addToPolicyList(permitAll, doc);" );
		l.addFinest ( "         } else {" );
		l.addFinest ( "            PolicyID = patID + recipientNPI + intermediaryNPI + *;" );
		l.addFinest ( "            addToPolicyList(getPolicyFromPolRep, doc)" );
		l.addFinest ( "         }" );
		
		l.addFinest ( "      } else {" );
		l.addFinest ( "         load the denyAll policy, we have no recipient NPI, but it is an art42 NPI" );
		l.addFinest ( "   } else {" );
		l.addFinest ( "      pol = tryToLoadAPolicyForThePatient(patientID)" );
		l.addFinest ( "      if (policy != null) // this policy is denyAll" );
		l.addFinest ( "      else permitALL" );
		
		// Counts documents that reach a decision and forms unique key suffixes for default permit
		// and deny entries; documents skipped by the status filter do not advance it.
		int loopNumber = 0;
		
		// If it is a RETRIEVE then need to check only approved document
		for (XdsDoc doc: docs)
		{
			// On a retrieve, only documents whose status value ends in ":Approved" are processed;
			// the others are left out of policyIdMap entirely.
			String docStatus = XdsDoc.T_Status.getXValue(doc).value();
			if (isRetrieve && !docStatus.endsWith(":Approved")) {
			
				l.addFinest("ignore the document '"+doc.getId()+"' with status :"+docStatus);
				continue;
			}
			
			// The element that will represent the policy for this loop
			Element policy = null;
			
			l.addFinest ( "Obtaining AuthorPerson and PatientID" );
			XdsValueStringList temp = XdsDoc.T_AuthorPerson.getXValue ( doc );
			ArrayList<String> tArray = temp.value ();
			// Exactly one author person is required, and both zero and several authors abort the
			// whole loop, so no later document is processed.
			if ( tArray.size () != 1 )
			{
				throw new Exception ( "Found more that 1 author person in the XDS metadata!!! " );
			}
			
			// The single author person value serves as the intermediary NPI for both the art42
			// check and the repository policy id.
			intermediaryNpi = tArray.get ( 0 );
			
			// A null author skips the PIX lookup and the NPI check and goes straight to the deny
			// policy; loopNumber is advanced here because the continue bypasses the increment at
			// the end of the loop.
			if (intermediaryNpi == null) {
				l.addFinest ( "No intermediary NPI has been found in the metadata. This cannot be in this C2S, adding deny" );
				PolicyAndDocContainer polAndDocContainer = new PolicyAndDocContainer ();
				polAndDocContainer.setPolicy ( defaultDenyPolicy.getDocumentElement () );
				polAndDocContainer.addDoc ( doc );
				// For example, with a deny id of "D" and loopNumber 3 the key is "D3", so repeated
				// denials never overwrite each other.
				policyIdMap.put ( defaultDenyPolicyId + String.valueOf ( loopNumber ),
				                  polAndDocContainer );
				policy = defaultDenyPolicy.getDocumentElement ();
				l.addFinest ( "Added in the policyIdMap a DENY policy with id: " + defaultDenyPolicyId
				              + String.valueOf ( loopNumber ) );
				loopNumber++;
				continue;
			} else {
				l.addFinest ( "Intermediatry NPI (AKA AuthorPerson) is " + intermediaryNpi );
			}
			
			
			
			// Getting the PatID from the metadata
			XdsValueString temp1 = XdsDoc.T_PatId.getXValue ( doc );
			// The raw metadata patient id is expected in HL7 CX form (extension^^^name&root&ISO),
			// which parseIdentifier below splits up.
			String patientId = temp1.value ();
			if ( patientId == null )
			{
				throw new Exception ( "No patient id found in the document metadata" );
			}
			
			l.addFinest ( "C2SDocumentEnforcement: found patient ID: " + patientId );
			
			// Doing a PIX query
			
			l.addFinest ( "Doing a PIX query to obtain the new global patient identifier" );
			
			// instantiation of the consumer
			
			l.addFinest ( "Instantiating the PIX consumer" );
			PixV3Consumer consumer = new PixV3Consumer ();
			
			// Without a PIX URL the metadata patient id is used unchanged, apart from the caret
			// replacement that follows the PIX block.
			if ( pixurl != null )
			{
				l.addFinest ( "Setting endpoint to " + pixurl );
				// The scheme check is case-insensitive, and only https endpoints get the keystore
				// and truststore built by createSecureConfiguration.
				if (pixurl.toLowerCase ().startsWith ( "https" ))
				{
					l.addFinest ( "PIX_PDQ_Connector._setToConsumer: SETUP SECURE CFG" );
					// open SSL ( using the device configuration keystore and truststore
					consumer.setSSLConfiguration ( createSecureConfiguration ( l ) );
				}
				consumer.setEndpoint ( new URL ( pixurl ) );
				
				// setting fake sender device
				l.addFinest ( "Instantiating the sender ID" );
				II senderId = new II ();
				l.addFinest ( "Adding a fake SENDER ID (the query will not be validated): SENDER_ID_ROOT" );
				senderId.setRoot ( "SENDER_ID_ROOT" );
				consumer.setSenderDevice ( senderId );
				
				// setting fake receiver device
				l.addFinest ( "Doing the same for the RECEIVER_ID_ROOT" );
				II receiverId = new II ();
				receiverId.setRoot ( "RECEIVER_ID_ROOT" );
				consumer.setReceiverDevice ( receiverId );
				
				l.addFinest ( "Starting the patient identifier data structure" );
				// Splits the CX string into extension, assigning authority name and root, which
				// form the local identifier sent in the query.
				II patientLocalId = parseIdentifier ( patientId );
				
				l.addFinest ( "Starting to fill the consent2ShareDomain data structure" );
				II consent2ShareDomain = new II ();
				// The query asks only for identifiers in this single domain, whose root comes from
				// the caller.
				consent2ShareDomain.setRoot ( consent2shareDomainValue );
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream ();
				// The consumer writes the exchanged messages into this buffer, which is dumped to
				// the log once the response has been handled.
				consumer.setLoggerOutputStream ( baos );
				
				PixResponse response = consumer.getIdentifiersQuery ( patientLocalId,
				                                                      Arrays.asList ( consent2ShareDomain ) );
				
				II consent2shareId = null;
				
				// The first returned identifier is used when several come back; a failed or empty
				// response leaves patientId as the metadata value.
				if ( response.isSuccess () && response.getPatientIds () != null
				     && response.getPatientIds ().size () > 0 )
				{
					consent2shareId = ( II ) response.getPatientIds ().get ( 0 );
					
					l.addFinest ( "C2S ID = [" + consent2shareId.getExtension () + ","
					              + consent2shareId.getRoot () + "]" );
					
					// Creating the new patient id
					patientId = consent2shareId.getExtension () + "^^^"
					            + ( consent2shareId.getAssigningAuthorityName () == null ? ""
					              : consent2shareId.getAssigningAuthorityName () )
					            + "&" + consent2shareId.getRoot () + "&ISO";
					
					l.addFinest ( "Final patient id is " + patientId );
					
				}
				else
				{
					// A PIX failure is logged and does not stop processing, so the document is
					// then evaluated with its unmapped patient id.
					if ( response.getThrowable () != null )
					{
						l.addFinest ( "An exception Occured when calling the PIX manager" );
						response.getThrowable ().printStackTrace ();
					}
					else
					{
						l.addFinest ( "NO C2S ID found" );
					}
				}
				
				l.addFinest ( "Exchanged PIX Messages:" );
				l.addFinest ( new String ( baos.toByteArray () ) );
			}
			else
			{
				l.addFinest ( "No pix endpoint, thus I will use the patient id from the XDS metadata" );
			}
			
			// This line will remove the carets from the patient Id
			
			patientId = patientId.replace ( "^^^", ":" );
			l.addFinest ( "C2SDocumentEnforcement: removed the Carets: " + patientId );
			l.addFinest ( "New patient id: " + patientId );
			
			///////////////////////
			// Checking if the NPI is in the npi mappings file
			
			l.addFinest ( "Checking if the NPI " + intermediaryNpi
			              + "is sensitive in the npi mappings file" );
			
			// The mapping file is re-read and re-parsed for every document, so edits to it take
			// effect on the next document.
			Document npiMapping = getNPIMapping ( l );
			
			C2SNPIParser parser = new C2SNPIParser ( npiMapping, l );
			
			// Art42 authors are judged on the recipient NPI; all other authors are judged on the
			// patient's consent policy.
			if ( parser.checkIfNpiIsUnderArt42 ( intermediaryNpi ) )
			{
				l.addFinest ( "The NPI " + intermediaryNpi + " is under article 42" );
				
				///////////////////////
				// Checking if there is the recipient npi
				
				String recipientNPI = null;
				boolean recipientNpiIsNull = false;
				
				try
				{
					// Any exception from extracting the recipient subject is treated as there
					// being no recipient NPI, which leads to the deny branch.
					recipientNPI = SAML2Utils.getRecipientSubject ( assertion );
					l.addFinest ( "C2SDocumentEnforcement: found recipient NPI"
					              + recipientNPI );
				}
				catch ( Exception e )
				{
					// No recipient npi is available in the assertion
					// The doctor has a NPI which is under the art42, but we cannot check
					// that the recipient NPI equals the intermediary_npi.
					// Therefore, we cannot use the policy which permits the doctor, thus, we go for
					// deny ALL.
					
					recipientNpiIsNull = true;
					l.addFinest ( "The recipient NPI is NULL" );
					
				}
				// If recipient NPI is not null + if it is in the special NPI lists
				// Then we Use the proper PR policy
				// Depending on the fact the recipientNPI is equal to the intermediary NPI
				
				if ( !recipientNpiIsNull )
				{
					l.addFinest ( "The recipient NPI is NOT NULL: if branch" );
					
					// checking if the recipient NPI equals the intermediary NPI
					
					l.addFinest ( "Checking if the recipient NPI (" + recipientNPI
					              + ") equals the intermediary NPI (" + intermediaryNpi + ")" );
					
					// A matching recipient and author NPI grants the permit policy without
					// contacting the policy repository.
					if ( recipientNPI.equals ( intermediaryNpi ) )
					{
						// if yes
						// The policy will permit the action.
						l.addFinest ( "The author is the same as the user. Recipient NPI is the same as intermediaryNPI" );
						
						if ( this.defaultPolicy == null )
						{
							throw new IllegalStateException (
							                                  "No default policy has been found in the jboss configuration. The"
							                                                  + "intermediary NPI was the same as the recipient NPI" );
						}
						
						String policyId = this.defaultPolicy.getDocumentElement ().getAttribute (
						                                                                          "PolicySetId" );
						
						if ( policyId == null )
						{
							throw new IllegalStateException (
							                                  "Unable to get the policy identifier of the default policy" );
						}
						
						PolicyAndDocContainer polAndDocContainer = new PolicyAndDocContainer ();
						polAndDocContainer.setPolicy ( this.defaultPolicy.getDocumentElement () );
						polAndDocContainer.addDoc ( doc );
						// The permit entry is keyed with the loop counter, like the deny entries,
						// so each matching document has its own container.
						policyIdMap.put ( this.defaultPolicyId
						                  + String.valueOf ( loopNumber ),
						                  polAndDocContainer );
						l.addFinest ( "Added in the policyIdMap a PERMIT policy with id: "
						              + this.defaultPolicyId + String.valueOf ( loopNumber ) );
						
						policy = this.defaultPolicy.getDocumentElement ();
					}
					
					// Otherwise (so, if the recipient NPI does not equal the intermediary npi)
					// the policy is taken from the policy repository
					else
					{
						if ( patientId == null || recipientNPI == null || intermediaryNpi == null )
						{
							throw new IllegalStateException (
							                                  "One of the 3 mandatory values to construct the policy"
							                                                  + " id are not available" );
						}
						
						// For example, patient "456:&1.2.3&ISO", recipient "111" and intermediary
						// "222" give "456:&1.2.3&ISO:111:222*", which is sent to the repository as
						// the requested policy id.
						String policyId = patientId + ":" + recipientNPI + ":" + intermediaryNpi + "*";
						
						l.addFinest ( "Calculated Policy id is " + policyId );
						
						// Tells the later XACML request that this request went through an
						// intermediary; once set, the flag stays for all later documents.
						mapToPassToXACMLRequest.put ( "intermediaryNPI", "true" );
						
						// If there exists a policy in our map of policies..
						
						if ( !policyIdMap.containsKey ( policyId ) )
						{
							
							l.addFinest ( "C2SDocumentEnforcement: querying the policy repository" );
							
							try
							{
								
								// search the PR for it.
								
								// If there is an exception, then take the deny policy
								policy = PolicyUtilsClient.getInstance ( l,
								                                         polrep )
								                          .retrievePoliciesAndCreatePolicySet (
								                                                                new String[] { policyId },
								                                                                policyCombiningAlgorithm,
								                                                                UUID.randomUUID ()
								                                                                    .toString () )
								                          .getDocumentElement ();
								// The policy is serialized only when finest logging is on, which
								// avoids the cost of serialization otherwise.
								if ( l.shouldLogFinest () )
								{
									ByteArrayOutputStream baos = new ByteArrayOutputStream ();
									new XmlSerializer ().serialize ( policy, baos );
									
									l.addFinest ( "C2SDocumentEnforcement: returned policy from the policy repository: "
									              + baos.toString () );
								}
								else
								{
									l.addFinest ( "C2SDocumentEnforcement: returned policy from the policy repository" );
								}
								
								PolicyAndDocContainer polAndDocContainer = new PolicyAndDocContainer ();
								polAndDocContainer.setPolicy ( policy );
								polAndDocContainer.addDoc ( doc );
								policyIdMap.put ( policyId, polAndDocContainer );
								l.addFinest ( "Added in the policyIdMap a policy with id: " + policyId );
								
							}
							catch ( Exception e )
							{
								// Any repository failure, including a policy that is not found,
								// sends this document to deny instead of aborting the loop.
								l.addFinest ( "I am unable to retrieve the policy from the policy repository: "
								              + e.getMessage () );
								
								// If I do not find, then add deny ALL.
								
								l.addFinest ( "Adding a default deny policy for resource id: "
								              + doc.getId () );
								
								PolicyAndDocContainer polAndDocContainer = new PolicyAndDocContainer ();
								polAndDocContainer.setPolicy ( this.defaultDenyPolicy.getDocumentElement () );
								polAndDocContainer.addDoc ( doc );
								policyIdMap.put ( this.defaultDenyPolicyId
								                  + String.valueOf ( loopNumber ),
								                  polAndDocContainer );
								l.addFinest ( "Added in the policyIdMap a DENY policy with id: " + this.defaultDenyPolicyId
								              + String.valueOf ( loopNumber ) );
								
								policy = this.defaultDenyPolicy.getDocumentElement ();
							}
							
						}
						else
						{
							
							// If there exists a policy with that id, then we will just add it to the
							// PolicyAndDocContainer, so, it will be one policy which applies to more
							// documents.
							
							l.addFinest ( "There is another document already belonging to the same policy with id "
							              + policyId + ". I avoid to query again" );
							
							// Appends this document to the container already cached for this
							// policy id, so the policy and its documents stay together.
							PolicyAndDocContainer docContainer = policyIdMap.get ( policyId );
							docContainer.addDoc ( doc );
							policyIdMap.remove ( policyId );
							policyIdMap.put ( policyId, docContainer );
							l.addFinest ( "Added in the policyIdMap a policy with id: " + policyId );
							policy = docContainer.getPolicy ();
							
						}
						
					}
					
				}
				// If the recipientNpi ==null then get deny policy and the doc
				else
				{
					// Reached when the recipient subject could not be read from the assertion for
					// an art42 author.
					l.addFinest ( "recipient NPIdoes not match, but the NPI is under the 42. We need to go for default deny. " );
					PolicyAndDocContainer polAndDocContainer = new PolicyAndDocContainer ();
					polAndDocContainer.setPolicy ( this.defaultDenyPolicy.getDocumentElement () );
					polAndDocContainer.addDoc ( doc );
					policyIdMap.put ( this.defaultDenyPolicyId
					                  + String.valueOf ( loopNumber ),
					                  polAndDocContainer );
					l.addFinest ( "Added in the policyIdMap a DENY policy with id: " + this.defaultDenyPolicyId
					              + String.valueOf ( loopNumber ) );
					
					policy = this.defaultDenyPolicy.getDocumentElement ();
				}
				
			}
			// Section where the NPI is NOT sensitive
			else
			{
				l.addFinest ( "The doctor is not in the article 42. Thus we have to take into account the patient consent. " );
				
				l.addFinest ( "Evaluating the policy id (it must be urn:2014:cs:base64Encode(<XDS_Patient_ID>))" );
				
				// The policy id is derived from the patient ID
				String policyId = "urn:2014:cs:" + Base64.encode ( patientId.getBytes ( "ASCII" ) );
				
				// The consent id is "urn:2014:cs:" followed by the Base64 of the ASCII bytes of
				// the caret-replaced patient id, so documents of the same patient share one id.
				try
				{
					// finding it in the policy repository
					policy = PolicyUtilsClient.getInstance ( l, polrep )
					                          .retrievePoliciesAndCreatePolicySet (
					                                                                new String[] { policyId },
					                                                                policyCombiningAlgorithm,
					                                                                UUID.randomUUID ()
					                                                                    .toString () )
					                          .getDocumentElement ();
					if ( l.shouldLogFinest () )
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream ();
						new XmlSerializer ().serialize ( policy, baos );
						
						l.addFinest ( "C2SDocumentEnforcement: returned policy from the policy repository (PATIENT CONSENT): "
						              + baos.toString () );
					}
					else
					{
						l.addFinest ( "C2SDocumentEnforcement: returned policy from the policy repository (PATIENT CONSENT)" );
					}
					
					// An existing container for this consent id is reused and its policy replaced
					// with the new result, so all of that patient's documents stay in one entry.
					PolicyAndDocContainer polAndDocContainer = policyIdMap.containsKey ( policyId ) ? policyIdMap.get ( policyId ) : new PolicyAndDocContainer ();
					polAndDocContainer.setPolicy ( policy );
					polAndDocContainer.addDoc ( doc );
					policyIdMap.put ( policyId, polAndDocContainer );
					l.addFinest ( "Added in the policyIdMap a policy with id: "
					              + policyId );
					
				}
				catch ( Exception e )
				{
					l.addFinest ( "I am unable to retrieve the PATIENT CONSENT from the policy repository: "
					              + e.getMessage () );
					
					l.addFinest ( "Adding a default PERMIT policy" );
					
					// For non-art42 authors a missing or unreadable consent falls back to permit,
					// unlike the art42 path, which falls back to deny.
					PolicyAndDocContainer polAndDocContainer = new PolicyAndDocContainer ();
					polAndDocContainer.setPolicy ( this.defaultPolicy.getDocumentElement () );
					polAndDocContainer.addDoc ( doc );
					policyIdMap.put ( this.defaultPolicyId + String.valueOf ( loopNumber ),
					                  polAndDocContainer );
					l.addFinest ( "Added in the policyIdMap a PERMIT policy with id: "
					              + this.defaultPolicyId + String.valueOf ( loopNumber ) );
					
					policy = this.defaultPolicy.getDocumentElement ();
					
				}
			}
			
			// Every branch that reaches this point sets policy, and the check aborts the loop if
			// one did not.
			if ( policy == null )
			{
				l.addWarn ( "The policy is null, it can't be" );
				throw new Exception (
				                      "No policy has been found for the given document, and this is an error in C2S" );
			}
			
			// Advanced only for documents that reach this point; the null-author path advances it
			// before its continue.
			loopNumber++;
			
		}
		
		// The logged count covers processed documents only, not those skipped for their status.
		l.addFinest ( "The loop has been made " + loopNumber + " times" );
		
	}
	
	/**
	 * Turns an HL7 CX string into an II, e.g. "123^^^AUTH&1.2.3&ISO" gives extension "123",
	 * assigning authority name "AUTH" and root "1.2.3"; null input returns null.
	 */
	private static II parseIdentifier ( String identifier )
	{
		
		II ret = null;
		
		if ( identifier != null )
		{
			ret = new II ();
			// The index lookups below rely on the empty fields between consecutive carets being
			// kept, so the fourth component lands at index 3.
			String[] components = PipeParser.split ( identifier, "^" );
			
			// extension
			if ( components.length > 0 )
			{
				ret.setExtension ( components[0] );
			}
			
			// Without a fourth component only the extension is set, leaving the name and root
			// unset.
			if ( components.length > 3 )
			{
				
				String[] subComponents = PipeParser.split ( components[3], "&" );
				
				// name of the assigning authority
				if ( subComponents.length > 0 )
				{
					ret.setAssigningAuthorityName ( subComponents[0] );
				}
				
				// root OID of the assigning authority
				if ( subComponents.length > 1 )
				{
					ret.setRoot ( subComponents[1] );
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Loads npi-mappings.xml from the JBoss configuration directory, returning null under the same
	 * conditions as getJBossConfiguration.
	 */
	private Document getNPIMapping ( ArchiveLogMessage l )
	{
		
		return getJBossConfiguration ( l, "npi-mappings.xml" );
		
	}
	
	/**
	 * Builds the TLS settings for the PIX consumer from the device configuration, preferring
	 * keystore and truststore files on disk over binary values stored in the configuration.
	 */
	private static SSLConfiguration createSecureConfiguration (
	                                                            ArchiveLogMessage l ) throws ConfigurationException,
	                                                                                 NamingException,
	                                                                                 IOException,
	                                                                                 ConcurrentModificationException,
	                                                                                 FileSystemUtilException
	{
		
		l.addFinest ( "Setting up SSL" );
		ConfigurationManager manager = new ConfigurationManager ();
		
		// All SSL values are read from the General section of this named configuration.
		Configuration additionalDeviceConfig = manager.getConfigurationFor ( "EldaZo" );
		String fsTrust = additionalDeviceConfig.getStringValue ( "Spirit-Proxy",
		                                                         "General",
		                                                         "UseFileSystemTrustStore" );
		String fsKey = additionalDeviceConfig.getStringValue ( "Spirit-Proxy",
		                                                       "General",
		                                                       "UseFileSystemKeyStore" );
		
		byte[] bTrustFs = null;
		
		// A blank or missing path leaves bTrustFs null, so the truststore comes from the
		// configuration's binary value instead.
		if ( fsTrust != null && fsTrust.trim ().length () > 0 )
		{
			l.addFinest ( "using FS TrustStore :" + fsTrust );
			bTrustFs = FileSystemUtil.readFromFile ( new File ( fsTrust ) );
		}
		
		byte[] bKeyFs = null;
		
		if ( fsKey != null && fsKey.trim ().length () > 0 )
		{
			l.addFinest ( "using FS KeyStore :" + fsKey );
			bKeyFs = FileSystemUtil.readFromFile ( new File ( fsKey ) );
		}
		
		// It takes the stores from the file system if configured, otherwise from the configuration
		
		byte[] keystore = ( bKeyFs != null ) ? bKeyFs : additionalDeviceConfig.getBinaryValue ( "Spirit-Proxy",
		                                                                                        "General",
		                                                                                        "keystore" );
		
		// The file system wins when it has been read; otherwise the binary truststore value from
		// the configuration is used.
		byte[] truststore = ( bTrustFs != null ) ? bTrustFs
		        : additionalDeviceConfig.getBinaryValue ( "Spirit-Proxy",
		                                                  "General",
		                                                  "truststore" );
		
		String truststore_pass = additionalDeviceConfig.getStringValue ( "Spirit-Proxy",
		                                                                 "General",
		                                                                 "truststore_pass" );
		String keystore_pass = additionalDeviceConfig.getStringValue ( "Spirit-Proxy",
		                                                               "General",
		                                                               "keystore_pass" );
		String ciphersuites = additionalDeviceConfig.getStringValue ( "Spirit-Proxy",
		                                                              "General",
		                                                              "ciphersuites" );
		// The cipher suite list is a comma-separated string; no whitespace is trimmed, so entries
		// must be written without spaces.
		String[] ciphers = ciphersuites.split ( "," );
		
		SSLConfiguration secureConfiguration = new SSLConfiguration ();
		// The protocol is fixed to "TLS", and the key and trust material are set together with
		// their passwords.
		secureConfiguration.setProtocol ( "TLS" );
		secureConfiguration.setCiphersuites ( ciphers );
		secureConfiguration.setPrivateCertificate ( keystore );
		secureConfiguration.setPrivateCertificatePassword ( keystore_pass );
		secureConfiguration.setTrustedCertificate ( truststore );
		secureConfiguration.setTrustedCertificatePassword ( truststore_pass );
		
		return secureConfiguration;
	}
	
	/**
	 * Reads an XML file from the JBoss configuration directory and parses it; it returns null both
	 * when the directory is unknown and when opening or parsing fails, logging only the latter.
	 */
	public Document getJBossConfiguration ( ArchiveLogMessage log, String file )
	{
		
		InputStream in = null;
		Document mapping;
		
		// Provides the base URI to which the file name is appended after a "/".
		String jboss = JBossConfigDir.getJBossConfigDirURIString ();
		
		if ( jboss == null )
		{
			return null;
		}
		
		try
		{
			in = new URL ( jboss + "/" + file ).openStream ();
			// Parses the stream into a DOM Document with XmlReader.
			mapping = new XmlReader ().read ( in );
			log.addFinest ( "Read policy from JBoss " + jboss + "/" + file );
			
			return mapping;
			
		}
		catch ( Exception e )
		{
			// Any failure is logged only at finest level and returns null, so callers cannot tell
			// a missing file from an unparsable one.
			log.addFinest ( "No policy in " + jboss + "/" + file );
		}
		
		return null;
	}
	
}
