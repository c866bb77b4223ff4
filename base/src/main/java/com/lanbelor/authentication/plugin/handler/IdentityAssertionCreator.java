/*
 * Builds SAML 2.0 Response objects with OpenSAML, turns them into base64 text, and reads the role
 * mapping XML from the configuration directory. Every method that uses OpenSAML first calls
 * bootstrap(), because builders and marshallers are looked up from the library's shared global
 * configuration. createResponse and marshallAssertion share no other state, so a response can be
 * changed between the two calls. getRoleMapping uses plain DOM parsing and needs no bootstrap.
 */
package com.lanbelor.authentication.plugin.handler;

import com.lanbelor.authentication.plugin.request.IdentityAssertionCreationRequest;
import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the SAML 2.0 responses that carry identity assertions (e.g. of the OpenIAM bridge): an
 * empty successful response from an issuer, the role mapping that translates directory roles into
 * the roles of the assertion, and the base64 text of a response.
 */
public class IdentityAssertionCreator
{
	/** the role mapping file, in &lt;configdir&gt;/saml/ (or on the class path under saml/) */
	public static final String ROLE_MAPPING_FILE = "roleMapping.xml";
	public static final String ROLE_MAPPING_DIR = "saml";

	/**
	 * Loads OpenSAML only when no Response builder is registered yet, so repeated calls are cheap.
	 * It is synchronized so that two first callers cannot bootstrap at the same time.
	 */
	private static synchronized void bootstrap()
	{
		try
		{
			if (Configuration.getBuilderFactory().getBuilder(Response.DEFAULT_ELEMENT_NAME) == null)
				DefaultBootstrap.bootstrap();
		}
		catch (org.opensaml.xml.ConfigurationException e)
		{
			// A configuration failure becomes unchecked, so the public methods declare no OpenSAML
			// exception.
			throw new IllegalStateException("unable to load the OpenSAML configuration: " + e.getMessage(), e);
		}
	}

	/**
	 * @return a new response (id, issue instant now, status Success) with the request's issuer and
	 *         no assertion yet
	 */
	public Response createResponse(IdentityAssertionCreationRequest request)
	{
		bootstrap();
		XMLObjectBuilderFactory f = Configuration.getBuilderFactory();
		Response rsp = (Response) f.getBuilder(Response.DEFAULT_ELEMENT_NAME).buildObject(Response.DEFAULT_ELEMENT_NAME);
		// The underscore keeps the ID a valid XML ID, which may not start with a digit as a random
		// UUID may.
		rsp.setID("_" + UUID.randomUUID());
		rsp.setVersion(SAMLVersion.VERSION_20);
		rsp.setIssueInstant(new DateTime());
		// No Issuer element is added when the request or its issuer is null; the response is still
		// built.
		if (request != null && request.getIssuer() != null)
		{
			Issuer issuer = (Issuer) f.getBuilder(Issuer.DEFAULT_ELEMENT_NAME).buildObject(Issuer.DEFAULT_ELEMENT_NAME);
			issuer.setValue(request.getIssuer());
			rsp.setIssuer(issuer);
		}
		// The status is always Success; nothing in this class sets another code.
		Status status = (Status) f.getBuilder(Status.DEFAULT_ELEMENT_NAME).buildObject(Status.DEFAULT_ELEMENT_NAME);
		StatusCode code = (StatusCode) f.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME).buildObject(StatusCode.DEFAULT_ELEMENT_NAME);
		code.setValue(StatusCode.SUCCESS_URI);
		status.setStatusCode(code);
		rsp.setStatus(status);
		return rsp;
	}

	/**
	 * @return the role mapping document
	 */
	public Document getRoleMapping() throws java.io.IOException
	{
		// When the configuration directory is unknown, null goes to readFile as the first
		// location, together with the "saml" name and the file name.
		File dir = JBossConfigDir.getJBossConfigDir();
		InputStream in = FileUtilities.readFile(dir == null ? null : new File(dir, ROLE_MAPPING_DIR).getPath(), ROLE_MAPPING_DIR, ROLE_MAPPING_FILE);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().parse(in);
		}
		catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e)
		{
			throw new java.io.IOException("unable to read the role mapping " + ROLE_MAPPING_FILE + ": " + e.getMessage(), e);
		}
		finally
		{
			// The stream is closed whether parsing succeeds or throws.
			in.close();
		}
	}

	/**
	 * @return the response marshalled to XML, base64 (one line)
	 */
	public String marshallAssertion(Response response, ArchiveLogMessage log)
	{
		// Bootstrapping is needed here too, because the marshaller factory comes from the same
		// global configuration and the response may not have come from createResponse.
		bootstrap();
		StringWriter w = new StringWriter();
		try
		{
			Marshaller m = Configuration.getMarshallerFactory().getMarshaller(response);
			Element e = m.marshall(response);
			// A transformer with no stylesheet copies the marshalled DOM element as XML text into
			// the writer.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(w));
		}
		catch (org.opensaml.xml.io.MarshallingException | javax.xml.transform.TransformerException e)
		{
			throw new IllegalStateException("unable to marshall the response " + response.getID() + ": " + e.getMessage(), e);
		}
		// The plain XML is logged at the finest level only when a log message is given.
		if (log != null)
			log.addFinest("IdentityAssertionCreator.marshallAssertion: " + w);
		// UTF-8 bytes passed through the basic encoder give one line with no breaks; for example,
		// "<a" becomes "PGE=".
		return Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8));
	}
}
