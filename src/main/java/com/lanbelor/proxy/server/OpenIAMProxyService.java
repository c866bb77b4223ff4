/*
 * Acts as a SAML identity-provider step for browser logins. It reads user attributes from the
 * IAM_PARAM cookie, then decodes the SAMLRequest parameter to get the request ID and the consumer
 * URL. It issues a signed XSPA identity assertion through IdentityAssertionOpenIAM and places it
 * in a Response built by IdentityAssertionCreator. The Response is marshalled to base64 and
 * returned inside an HTML form that the browser posts to the consumer URL. Issuer URI, lifetime,
 * certificate and signing key come from the ServerXUAConfiguration singleton, and every missing
 * input ends the request with an exception rather than a SAML error response.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.authentication.plugin.handler.IdentityAssertionCreator;
import com.lanbelor.authentication.plugin.request.IdentityAssertionCreationRequest;
import com.lanbelor.saml.issuer.epsos.IdentityAssertionOpenIAM;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import org.apache.xerces.impl.dv.util.Base64;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.jce.X509Principal;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OpenIAMProxyService extends HttpServlet {

	private static final long serialVersionUID = -3305593945111894437L;

	/**
	 * OpenSAML must be bootstrapped before SAML objects are built or marshalled. A failure here
	 * aborts construction with IllegalStateException, so the servlet never serves requests without
	 * it.
	 */
	public OpenIAMProxyService() {
		super();
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException exc) {
			exc.printStackTrace();
			throw new IllegalStateException("Unable to load XML of opensaml:"
					+ exc.getMessage(), exc);
		}

	}

	@Override
	public void doGet(HttpServletRequest http_request,
			HttpServletResponse http_response) throws ServletException,
			IOException {
		// GET and POST share one path, so the SAMLRequest may arrive as a query parameter or as a
		// form parameter.
		doPost(http_request, http_response);
	}

	@Override
	public void doPost(HttpServletRequest http_request,
			HttpServletResponse http_response) throws ServletException,
			IOException {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"OpenIAMProxyService"), "connection "
				+ " from " + http_request.getRemoteAddr(), "OpenIAMProxyService");

		log.addFinest("Entering the OpenIAMProxyService");
		
		// Read the cookie from the authentication service of OpenIAM
		Cookie[] cookies = http_request.getCookies();
		log.addFinest("After getCookies");
		// A request with no cookies at all and one with an empty cookie array are both rejected
		// before any parsing.
		if (cookies == null) {
			log.addError("No cookies in the request");
			log.log();
			throw new IllegalArgumentException("No cookies were passed");
		}
		if (cookies.length == 0) {
			log.addError("No cookies found in the request");
			log.log();
			throw new IllegalArgumentException(
					"No cookies found in the requests");
		}
		log.addFinest("Obtained cookies");
		
		String userid = "";
		String fullname = "";
		String role = "";
		String organizationoid = "";
		String organization = "";
		String secondname = "";
		String firstname = "";

		log.addFinest("Entering the main for loop");
		// Set as soon as any IAM_PARAM cookie is seen, even one that yields no usable values; the
		// userid check below rejects that case.
		boolean found = false;
		for (int i = 0; i < cookies.length; i++) {
			Cookie c = cookies[i];
			String name = c.getName();
			String value = c.getValue();
			log.addFinest("Found Cookie: " + name);			
			if (name.equals("IAM_PARAM")) {
				found = true;
				log.addFinest("Found IAM_PARAM");
				String param = value;
				// The cookie value is a query-string style list. For example,
				// userid=u1&role=r&flag gives three entries, and flag has no '=' so it is skipped
				// below.
				String param_entry[] = param.split("&");
				if (param_entry == null || param_entry.length == 0) {
					log.addError("Unable to find any cookie value");
					throw new IllegalStateException(
							"Unable to find any cookie value");
				}
				log.addFinest("Entering the j for loop");
				for (int j = 0; j < param_entry.length; j++) {
					String entry = param_entry[j];
					log.addFinest("Got entry: " + entry);
					// Only the first two pieces are used, so a value containing '=' is cut there:
					// a=b=c sets a to b. A repeated key, or a second IAM_PARAM cookie, overwrites
					// the earlier value, and unknown keys are ignored.
					String nv[] = entry.split("=");
					// entries without a value are skipped
					if (nv.length < 2)
						continue;
					if (nv[0].equals("userid"))
						userid = nv[1];
					if (nv[0].equals("fullname"))
						fullname = nv[1];
					if (nv[0].equals("role"))
						role = nv[1];
					if (nv[0].equals("organization"))
						organization = nv[1];
					if (nv[0].equals("organizationoid"))
						organizationoid = nv[1];
					if (nv[0].equals("firstname"))
						firstname = nv[1];
					if (nv[0].equals("secondname"))
						secondname = nv[1];
				}
			}
		}

		if (found == false) {
			throw new IllegalArgumentException(
					"Unable to find " + "IAM_PARAM");
		}

		log.addFinest("Creating a SAML assertion with values: " + userid
				+ "/" + fullname + "/" + role + "/" + organization + "/" + organizationoid);
		
		// Only userid is required; any other attribute the cookie lacks goes into the principal
		// and the assertion as an empty string.
		if (userid == null || userid.length() == 0) { 
			throw new IllegalArgumentException("The userid is null");
		}
		
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		Assertion assertion = null;

		IdentityAssertionCreator creation = new IdentityAssertionCreator();
		IdentityAssertionCreationRequest request = new IdentityAssertionCreationRequest();
		request.setIssuer(conf.getIssue_uri());

		Response response = creation.createResponse(request);
		// A random value fills InResponseTo until the ID attribute of the parsed request replaces
		// it below.
		response.setInResponseTo(UUID.randomUUID().toString());
		String SAMLRequest = http_request.getParameter("SAMLRequest");
		if (SAMLRequest == null) throw new IllegalArgumentException("No SAMLRequest");
		// The parameter is decoded as plain base64 and parsed directly as XML with no inflation
		// step, so the request must arrive uncompressed.
		byte xml_data[] = Base64.decode(SAMLRequest);
		Document xml = null;
		try {
			xml = new XmlReader().read(xml_data);
		} catch (SAXException exc) {
			exc.printStackTrace();
		} catch (ParserConfigurationException exc) {
			exc.printStackTrace();
		}
		Element root = xml.getDocumentElement();
		String id = root.getAttribute("ID");
		response.setInResponseTo(id);
		// The consumer URL is used three times: as the Response destination, as the one-element
		// array passed to issue, and as the form target in redirect.
		String endpoint = root.getAttribute("AssertionConsumerServiceURL");
		response.setDestination(endpoint);
		log.addFinest("Remote endpoint: " + endpoint);

		log.addFinest("Searching for the role mapping file");
		Document role_mapping = creation.getRoleMapping();
		log.addFinest("Found the role mapping file");

		// SPIRIT Effort: issues a XSPA assertion as OpenIAM Proxy
		try {
			IdentityAssertionOpenIAM sti = new IdentityAssertionOpenIAM(log);

			sti.setXmlRoleMappingFile(role_mapping);

			log.addFinest("Issuing the assertion");
			
			// Builds the subject from cookie values. For example, userid u1, secondname Doe and
			// firstname Jo give UID=u1, SN=Doe, GIVENNAME=Jo, and its getName() string becomes the
			// subject in X509SubjectName format.
			X509Principal princ = new X509Principal("UID="+userid+", SN="+secondname+", GIVENNAME="+firstname);
			
			assertion = sti.issue(
					princ.getName(),
					"urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName",
					conf.getIssue_uri(),
					conf.getAssertion_lifetime(),
					new String[] { endpoint },
					"urn:tiani-spirit:openiam-proxy",
					fullname, role, "OpenIAMProxy",
					organization, organizationoid,
					"OpenIAMProxy", "OpenIAMProxy",
					"TREATMENT", conf
							.getIssuer_certificate(), conf
							.getIssuer_signing_key(), null);
			log.addFinest("Assertion correctly issued");
		} catch (Throwable exc) {
			log.addError("Unable to issue XSPA assertion", exc);
			log.log();
			throw new IllegalStateException(exc);
		}

		if (assertion == null) {
			throw new ServletException(
					"Unable to build XUA assertion: assertion is null, or configuration layout not supported: "
							+ conf.getAssertion_layout());
		}

		// marshallAssertion receives the whole Response, so the assertion must be added before
		// that call.
		response.getAssertions().add(assertion);

		String base64Saml = creation.marshallAssertion(response,
				new ArchiveLogMessage(new Action("marshallAssertion"),
						"OpenIAMProxyService"));

		log.addFinest(base64Saml);

		redirect(endpoint, base64Saml, http_request, http_response);
		log.addFinest("Finished work, bye");
		log.log();
	}

	/**
	 * Returns an HTML page whose onload script submits a POST form to samlReceiver carrying the
	 * base64 response as SAMLResponse. The visible text and submit button cover browsers without
	 * scripting, and every interpolated value passes through escapeHtml.
	 */
	private void redirect(String samlReceiver, String samlResponse,
			HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		res.setContentType("text/html");
		PrintWriter writer = res.getWriter();

		writer.write("<html>\n");
		writer.write(" <head>\n");
		writer
				.write("  <script> function bodyLoad() {document.forms[0].submit();}</script>");
		writer.write(" </head>\n");
		writer
				.write(" <body onload=\"bodyLoad()\">\n");
		writer
				.write("  <b>You will be automatically redirected to "
						+ escapeHtml(samlReceiver)
						+ ". If this does not work for any reason please press <i>submit</i></b><br/><br/>\n");
		writer
				.write("  <form action=\"" + escapeHtml(samlReceiver) + "\" method=\"post\">\n");
		writer
				.write("   <input type=\"hidden\" name=\"SAMLResponse\" value=\""
						+ escapeHtml(samlResponse) + "\" />\n");

		// Every incoming parameter, SAMLRequest included, is copied into the form as a hidden
		// field, so the receiver gets the original parameters alongside the response.
		Enumeration<String> e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			String value = req.getParameter(key);
			writer
					.write("   <input type=\"hidden\" name=\"" + escapeHtml(key)
							+ "\"  value=\"" + escapeHtml(value) + "\" />\n");
		}

		writer
				.write("   <input type=\"submit\" name=\" submit \" value=\" submit \" />\n");
		writer
				.write("  </form>\n");
		writer.write(" </body>\n");
		writer.write("</html>");
		writer.flush();

		res.setStatus(200);
		writer.close();
	}

	// Escapes text for use in HTML content and attribute values
	private static String escapeHtml(String text) {
		// String.valueOf turns null into "null". The ampersand is replaced first so that entities
		// added by the later replacements are not escaped again; for example, a<"b becomes
		// a&lt;&quot;b.
		String s = String.valueOf(text);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
