/*
 * Supports policy enforcement for forwarded documents. At construction it loads a default permit
 * and a default deny XACML policy set from the JBoss configuration directory, and loop picks the
 * policy element that applies to a document from its intermediary NPI, patient id and recipient
 * mail address. Under article 42, loop looks up the recipient NPI in npi-mappings.xml and either
 * returns the permit policy when both NPIs match or fetches a per-recipient policy from the policy
 * repository; otherwise it fetches the patient consent policy. A failed fetch falls back to deny
 * in the first case and to permit in the second. Helpers read and write files, create a temporary
 * folder and unpack an XDM zip.
 */
package com.melvitro.forward.handler.proxy;

import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.C2SNPIParser;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import org.apache.xerces.impl.dv.util.Base64;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.opensaml.xacml.policy.PolicySetType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class C2SUtilities
{

	/**
	 * Its root element is returned as the permit policy; it is loaded from C2SDefaultPolicy.xml in
	 * the constructor.
	 */
	private Document defaultPolicy;
	private Document defaultDenyPolicy;
	/**
	 * PolicySetId of the default permit policy, read once in the constructor; loop uses it only in
	 * log output.
	 */
	private String defaultPolicyId;
	private String defaultDenyPolicyId;
	/**
	 * Set by loop only on the article 42 path, where it is reset to an empty string before the
	 * lookup; other paths leave it unchanged, so it can still hold the value from an earlier call.
	 */
	private String recipientNPI;

	public String getRecipientNPI() {
		return recipientNPI;
	}

	/**
	 * Upper bound on the directory names createTempDir tries before it gives up.
	 */
	private static final int TEMP_DIR_ATTEMPTS = 10000;

	/**
	 * Create a temporary folder
	 * @return directory
	 */
	public static File createTempDir() 
	{
		File baseDir = new File(System.getProperty("java.io.tmpdir"));
		// Names are the current time in milliseconds, a dash and a counter, e.g. <millis>-0,
		// <millis>-1; mkdir returning false because the name exists or creation failed moves on to
		// the next counter.
		String baseName = System.currentTimeMillis() + "-";
		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++)
		{
			File tempDir = new File(baseDir, baseName + counter);
			if (tempDir.mkdir()) 
			{
				return tempDir;
			}
		}
		// The message gives the first and last name tried, e.g. <millis>-0 to <millis>-9999.
		throw new IllegalStateException("Failed to create directory within "
				+ TEMP_DIR_ATTEMPTS + " attempts (tried "
				+ baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
	}
	
	/**
	 * Read a file into a byte array
	 * @param file path to file
	 * @return read bytes
	 * @throws IOException
	 */
	public byte[] readFile(String file) throws IOException 
	{
		File f = new File(file);
		FileInputStream fis = new FileInputStream(f);
		// The buffer is sized from the file length when the file is opened; the int cast limits
		// this to files below 2 GiB.
		byte[] bytes = new byte[(int) f.length()];
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than requested, so the loop advances offset until the buffer
		// is full or read returns -1 at end of file.
		while (offset < bytes.length && (numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0) 
		{
			offset += numRead;
		}
		// A file shorter than its reported length ends the loop early and is reported as an
		// IOException.
		if (offset < bytes.length) 
		{
			fis.close();
			throw new IOException("Could not completely read file "+f.getName());
		}
		fis.close();
		return bytes;
	}

	/**
	 * Write a byte array onto a file
	 * @param data
	 * @param filename
	 * @throws IOException
	 */
	public void writeFile(byte[] data, String filename) throws IOException
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(new File(filename));
			for (int i = 0; i < data.length; i++)
			{
				fos.write(data[i]);
			}
			fos.flush();
			fos.close();
		}
		catch(Exception e)
		{
			// Any failure while opening or writing is rethrown as an IOException with no message
			// or cause.
			throw new IOException();
		}
	}

	/**
	 * get the NPI mapping file
	 * @param log 
	 * @return document containing mapping
	 */
	private Document getNPIMapping(ArchiveLogMessage log)
	{
		return getJBossConfiguration(log, "npi-mappings.xml");
	}

	/** 
	 * Get a configuration file from the JBoss configuration directory
	 * @param log
	 * @param file
	 * @return document containing configuration, or null if not available
	 */
	public Document getJBossConfiguration(ArchiveLogMessage log,String file)
	{
		InputStream in = null;
		// JBOSS Configuration
		String jboss = JBossConfigDir.getJBossConfigDirURIString();
		// This method returns null in three cases: no configuration directory, a file that cannot
		// be opened, or content that XmlReader cannot parse; callers must check for null.
		if (jboss == null)
		{
			return null;
		}

		try
		{
			in = new URL(jboss + "/" + file).openStream();
			Document mapping = new XmlReader().read(in);
			log.addFinest("Read policy from JBoss " + jboss +"/"+file);
			return mapping;
		}
		catch(Exception e)
		{
			log.addFinest("No policy in " + jboss+"/"+file);
			return null;
		}
	}

	/**
	 * Constructor
	 * @param log
	 * @throws GeneralSAMLException
	 */
	public C2SUtilities(ArchiveLogMessage log) throws GeneralSAMLException
	{
		//retrieve the default permit policy 
		defaultPolicy = getJBossConfiguration(log, "C2SDefaultPolicy.xml");
		// Both policy files must exist: a missing file leaves its document null, and the
		// getDocumentElement call below then fails, so construction fails too.
		defaultDenyPolicy= getJBossConfiguration(log, "C2SDefaultDenyPolicy.xml");

		//Set default Permit policy and its id
		PolicySetType policySet = (PolicySetType)SAML2Utils.fromElement(defaultPolicy.getDocumentElement());
		// The id is read by converting the root element to a PolicySetType with SAML2Utils.
		defaultPolicyId=policySet.getPolicySetId();

		//set default Deny policy and its id
		PolicySetType policySetDeny = (PolicySetType)SAML2Utils.fromElement(defaultDenyPolicy.getDocumentElement());
		defaultDenyPolicyId=policySetDeny.getPolicySetId();	
	}

	/**
	 * Loop method for aggregating data from the document and sender/recipient and creating NPI policies from them
	 * @param log
	 * @param intermediaryNpi
	 * @param patientId
	 * @param recipientEmail
	 * @param policyCombiningAlgorithm
	 * @param polrep
	 * @return policy element
	 * @throws Exception
	 */
	public Element loop(ArchiveLogMessage log, String intermediaryNpi, String patientId,String recipientEmail, String policyCombiningAlgorithm, String polrep) throws Exception
	{
		// Exactly one branch below assigns policy; every other path returns early or throws.
		Element policy=null;
		HashMap<String, String> mapToPassToXACMLRequest = new HashMap<String, String>();
		
		//Check if we found the NPI of the intermediary and stop everything else in case it was not there
		//since metadata require it
		if (intermediaryNpi==null)
		{
			// A missing intermediary NPI returns deny at once, before the patient id is checked,
			// so a null patientId is not an error in this case.
			log.addFinest("No intermediary NPI has been found in the metadata. This cannot be in this C2S, adding deny");
			//if there is no author, add deny to all resources
			policy = defaultDenyPolicy.getDocumentElement();
			return policy;
		}
		else
		{
			log.addFinest("Intermediatry NPI (AKA AuthorPerson) is "+intermediaryNpi);
		}

		if (patientId==null) throw new Exception("No patient id found in the document metadata");
		else log.addFinest("C2SDocumentEnforcement: found patient ID: "+patientId);

		//Substitute ^^^ with the real colon
		patientId = patientId.replace("^^^", ":");
		log.addFinest("C2SDocumentEnforcement: removed the Carets: "+patientId); 
		log.addFinest("New patient id: "+patientId);

		//Check if the user is under article 42.
		//If the user is under article 42 get the recipient's NPI from the mail
		//otherwise check if a patient policy exists.

		//Got Patient id, doctor (intermediary NPI), check if its sensitive
		log.addFinest("Checking if the NPI "+ intermediaryNpi+"is sensitive in the npi mappings file");

		// The mapping is null when npi-mappings.xml is missing or unreadable; it is passed to
		// C2SNPIParser as it is.
		Document npiMapping=getNPIMapping(log);
		C2SNPIParser parser = new C2SNPIParser(npiMapping, log);

		if (parser.checkIfNpiIsUnderArt42(intermediaryNpi))
		{
			log.addFinest("The NPI "+intermediaryNpi+" is under article 42");	
			boolean recipientNpiIsNull=false;

			//If I don't find the recipient NPI I
			//add default deny, otherwise go for comparing with the intermediary NPI
			try
			{
				// Reset before the search, so a failed search leaves an empty string rather than
				// the value from a previous call.
				recipientNPI="";
				log.addFinest("Searching the recipient NPI in the log file using the following mail: "+recipientEmail);

				C2SNPIParser npiparser = new C2SNPIParser(npiMapping, log);
				recipientNPI=npiparser.search(recipientEmail, null, null);

				log.addFinest("C2SDocumentEnforcement: found recipient NPI"+recipientNPI);
			}
			catch (Exception e)
			{
				log.addFinest("The recipient NPI is NULL");
				// Any exception from search counts as no recipient NPI and leads to the deny
				// branch below.
				recipientNpiIsNull=true;
			}


			if (!recipientNpiIsNull)
			{
				log.addFinest("The recipient NPI is NOT NULL: if branch");

				//In case the NPI of the recipient is the same as that of the intermediary
				//then just return the internal policy: even if it is false, the same NPI
				//will be compared against its own policy since this C2S will translate the NPI to
				//a policy id

				log.addFinest("Checking if the recipient NPI ("+ recipientNPI +") equals the intermediary NPI ("+ intermediaryNpi +")");

				// Matching NPIs skip the policy repository and return the default permit policy.
				if (recipientNPI.equals(intermediaryNpi))
				{
					log.addFinest("The author is the same as the user. Recipient NPI is the same as intermediaryNPI");

					//In case the sender/author with NPI intermediaryNpi is the same NPI
					//of the listener, we call the default permit policy and we skip
					//the XACML Call
					if (defaultPolicy==null) throw new IllegalStateException("No default policy has been found in the jboss configuration. The"
							+"intermediary NPI was the same as the recipient NPI");

					//Get the policy identifier from the policy
					String policyId = defaultPolicy.getDocumentElement().getAttribute("PolicySetId");

					if (policyId==null) throw new IllegalStateException("Unable to get the policy identifier of the default policy");

					policy=defaultPolicy.getDocumentElement();
					log.addFinest("Added in the policyIdMap a PERMIT policy with id: "+defaultPolicyId);
				}
				else
				{
					log.addFinest("The recipient NPI differs from the intermediary NPI");
					//That is, the intermediary NPI of the document/metadata and is not the same NPI
					//of the recipient. Calculating the policy id
					//Policy id should be PatientID:listenerNPI:intermediaryNPI*

					if (patientId==null || recipientNPI==null || intermediaryNpi==null)
					{
						throw new IllegalStateException("One of the 3 mandatory values to construct the policy id are not available");
					}

					// e.g. patient 123:&1.2.3&ISO, recipient R1 and intermediary I1 give
					// 123:&1.2.3&ISO:R1:I1*; the trailing asterisk is part of the id sent to the
					// repository.
					String policyId = patientId+":"+recipientNPI+":"+intermediaryNpi+"*";

					log.addFinest("Calculated Policy id is "+policyId);
					mapToPassToXACMLRequest.put("intermediaryNPI", "true");		

					log.addFinest("C2SDocumentEnforcement: querying the policy repository");

					try
					{
						// A new random UUID becomes the id of the policy set that combines the
						// retrieved policies; the combining algorithm and the repository come from
						// the caller.
						policy = PolicyUtilsClient.getInstance(log,polrep).retrievePoliciesAndCreatePolicySet(new String[]{policyId}, policyCombiningAlgorithm, UUID.randomUUID().toString()).getDocumentElement();
					
						// The full policy is serialised only when finest logging is on, so the
						// serialisation cost is avoided otherwise.
						if (log.shouldLogFinest())
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							new XmlSerializer().serialize(policy, baos);
							log.addFinest("C2SDocumentEnforcement: returned policy from the policy repository: "+baos.toString());
						}
						else
						{
							log.addFinest("C2SDocumentEnforcement: returned policy from the policy repository");
						}

						log.addFinest("Added in the policyIdMap a policy with id: "+policyId);
					}
					catch (Exception e)
					{
						//unable to retrieve the resource, go for default deny
						log.addFinest("I am unable to retrieve the policy from the policy repository: "+e.getMessage());
						log.addFinest("Adding a default deny policy for resource");
						// Under article 42, any repository failure, including no matching policy,
						// falls back to deny.
						policy =defaultDenyPolicy.getDocumentElement();
					}
				}
			}
			else
			{
				log.addFinest("recipient NPIdoes not match, but the NPI is under the 42. We need to go for default deny. ");

				//unable to retrieve the resource WE don't have a valid NPI, go for default deny
				policy =defaultDenyPolicy.getDocumentElement();

			}
		}
		else
		{
			log.addFinest("The doctor is not in the article 42. Thus we have to take into account the patient consent. ");		
			log.addFinest("Evaluating the policy id (it must be urn:2014:cs:base64Encode(<XDS_Patient_ID>))");

			//base64 the patient-id
			String policyId = "urn:2014:cs:"+Base64.encode(patientId.getBytes("ASCII"));

			//query the pr

			try
			{	
				policy = PolicyUtilsClient.getInstance(log,polrep).retrievePoliciesAndCreatePolicySet(new String[]{policyId}, policyCombiningAlgorithm, UUID.randomUUID().toString()).getDocumentElement();
				if (log.shouldLogFinest())
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					new XmlSerializer().serialize(policy, baos);
					log.addFinest("C2SDocumentEnforcement: returned policy from the policy repository (PATIENT CONSENT): "+baos.toString());
				}
				else
				{
					log.addFinest("C2SDocumentEnforcement: returned policy from the policy repository (PATIENT CONSENT)");
				}
			}
			catch (Exception e)
			{
				//no patient consent policy available, go for default permit
				policy =defaultPolicy.getDocumentElement();
			}
		}

		/**
		 * In this point, the policy has been evaluated, otherwise an exception
		 * is thrown
		 */
		if (policy==null)
		{
			// The policy is null, it can't be
			log.addWarn("The policy is null, it can't be");
			// Reached only when the chosen document produced no element; every branch above has
			// assigned policy by this point.
			throw new Exception("No policy has been found for the given document, and this is an error in C2S");
		}

		return policy;
	}

	/**
	 * Method for unzipping the XDM file
	 * @param dir
	 * @param filename
	 * @throws IOException
	 */
	public void unzip(String dir, String filename) throws IOException 
	{
        // Reads the archive at dir/filename, extracts it into dir itself, and then requires an
        // INDEX.HTM or IHE_XDM entry at the top level.
        FileInputStream fis = new FileInputStream(dir + File.separator + filename);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        String targetDir = new File(dir).getCanonicalPath();
        ZipEntry entry = null;
        while ((entry = zis.getNextEntry()) != null) 
        {
        	int count;
        	byte data[] = new byte[2048];
        	File f = new File(dir + File.separator + entry.getName());
        	// reject entries that would be written outside of the target directory
        	String entryPath = f.getCanonicalPath();
        	// The separator suffix stops a sibling such as /tmp/ab from passing the prefix check
        	// for /tmp/a.
        	if (!entryPath.equals(targetDir) && !entryPath.startsWith(targetDir + File.separator))
        	{
        		zis.close();
        		throw new IOException("Zip entry is outside of the target directory: "+entry.getName());
        	}
        	if (entry.isDirectory()) 
        	{
        		f.mkdirs();
        		continue;
        	} 
            FileOutputStream fos;
        	// Parent folders are created because a file entry may come before its directory entry,
        	// or without one.
        	if (!f.getParentFile().exists()) 
        	{
        		f.getParentFile().mkdirs();
        	}
        	fos = new FileOutputStream(f);
            BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
            while ((count = zis.read(data, 0, 2048)) != -1) 
            {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
        }
        zis.close();
        
        //check if the zip was a valid XDM archive
        File index = new File(dir + File.separator + "INDEX.HTM");
        File xdm = new File(dir + File.separator  + "IHE_XDM");
        // Either marker is enough; an archive with neither is rejected only after it has already
        // been extracted into dir.
        if (!index.exists() && !xdm.exists()) throw new IOException("Zip File was not a XDM structured archive!");
        
	}
}
