package com.lanbelor.proxy.parser.xds;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.QuareTecUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XDS response status and every RegistryError from a SOAP body. All parsing happens in
 * the constructor.
 */
public class XdsStatusParser {

	public static enum XdsRspStatus {
		Success, PartialSuccess, Failed
	}

	private String status = null;
	/**
	 * The status stays Failed when none is found at all, because toggleStatus is then never
	 * called.
	 */
	private XdsStatusParser.XdsRspStatus statusEnum = XdsStatusParser.XdsRspStatus.Failed;
	private List<SException> registryErrors = new ArrayList<SException>(3);

	public XdsStatusParser(Element body, STL stl) throws SException {
		Element bodyRootElement;
		try {
			bodyRootElement = QuareTecUtil.getSingleBodyRootElem(body, true);
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToGetSoapRootElementFromRspBody, e.getMessage(),
					stl.getActPart().getIdent().toString(), e);
		}

		// The status is parsed first. If that throws, RegistryErrors are never read.
		parseStatus(bodyRootElement, stl);
		parseRegistryErrors(bodyRootElement, stl);

		// Checked first so the multi-line string is only built when trace logging is on.
		if (stl.shouldLog().trace()) {
			stl.trace(toString());
		}
	}

	/**
	 * Get the status String from the Xds xml (for example:
	 * "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success").
	 * 
	 * @return The status String from the Xds xml.
	 */
	public String statusStr() {
		return status;
	}

	/**
	 * Get the parsed Enum for the status.
	 * 
	 * @return The parsed status as enum.
	 */
	public XdsStatusParser.XdsRspStatus status() {
		return statusEnum;
	}

	/**
	 * Check if the status parsed is equal to {@link XdsRspStatus#Failed}.
	 * 
	 * @return True if the status is Failed.
	 */
	public boolean failed() {
		return status() == XdsStatusParser.XdsRspStatus.Failed;
	}

	/**
	 * Check if the status parsed is equal to {@link XdsRspStatus#Success}.
	 * 
	 * @return True if the status is Success.
	 */
	public boolean success() {
		return status() == XdsStatusParser.XdsRspStatus.Success;
	}

	/**
	 * Check if the status parsed is equal to {@link XdsRspStatus#PartialSuccess}.
	 * 
	 * @return True if the status is PartialSuccess.
	 */
	public boolean partialSuccess() {
		return status() == XdsStatusParser.XdsRspStatus.PartialSuccess;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("XdsStatusParser status <<" + status + ">> [" + statusEnum + "]");

		for (SException e : registryErrors) {
			sb.append("\n   RegistryError '" + e.toString() + "'");
			sb.append("\n       Severity '" + e.getInfo().getLevel().name() + "' @ location '" + e.getLocation() + "'");
		}

		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Get the parsed list of RegistryErrors from Xds.
	 * 
	 * @return List with 0 to n SExceptions containing RegistryErrors.
	 */
	public List<SException> registryErrors() {
		// Returns the internal list itself, so changes to it change this parser's result.
		return registryErrors;
	}

	private void parseStatus(Element bodyRootElement, STL stl) throws SException {
		// get status attribute on root element
		status = bodyRootElement.getAttribute("status");

		// getAttribute returns an empty string for a missing attribute, which the length check
		// catches.
		if (status == null || status.length() <= 0) { // status not found in root element, check for RegistryResponse
			// element
			NodeList nl = bodyRootElement.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0",
					"RegistryResponse");

			// No status anywhere raises no exception: status stays empty and the result is Failed.
			if (nl == null || nl.getLength() == 0) { // also no RegistryResponse found
				stl.trace("XdsStatusParser - status NOT found in body root element and also no RegistryResponse found");
			} else if (nl.getLength() > 1) { // found more than one response
				// More than one RegistryResponse descendant makes the status ambiguous, so parsing
				// stops with an exception.
				throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,
						stl.getActPart().getIdent().toString());
			} else {
				// only ONE RegistryResponse found -> set status
				status = ((Element) nl.item(0)).getAttribute("status");

				if (status == null || status.length() <= 0) { // status in RegistryResponse element still NOT found
					throw new SException(SExceptionInfoXDS.NORegistryResponseStatusAttributeFound,
							stl.getActPart().getIdent().toString());
				} else { // status in RegistryResponse element found
					stl.debug("XdsStatusParser - found status code '" + status + "' in RegistryResponse element");
					toggleStatus(status);
				}
			}

		} else { // status in body root element found
			stl.debug("XdsStatusParser - found status code '" + status + "' in body root element");
			toggleStatus(status); // parse the status and toggle it
		}
	}

	private void toggleStatus(String status) {
		// Exact, case-sensitive match. PartialSuccess is only recognised in its IHE URN form. Any
		// other text, including an ebXML Failure URN, maps to Failed.
		if (status.equals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success")) {
			statusEnum = XdsStatusParser.XdsRspStatus.Success;
		} else if (status.equals("urn:ihe:iti:2007:ResponseStatusType:PartialSuccess")) {
			statusEnum = XdsStatusParser.XdsRspStatus.PartialSuccess;
		} else {
			// take any other status as error
			statusEnum = XdsStatusParser.XdsRspStatus.Failed;
		}
	}

	// RegistryError parsen
	private void parseRegistryErrors(Element bodyRootElement, STL stl) {
		// search for RegistryError elements (recursively)
		NodeList errors = bodyRootElement.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0",
				"RegistryError");

		// The lookup above finds RegistryError elements at any depth, but only in the rs:3.0
		// namespace. Errors in any other namespace are not counted.
		int len = errors.getLength();

		// create an SException for each error element
		for (int i = 0; i < len; i++) {
			Element error = (Element) errors.item(i);

			// errorCode
			String code = error.getAttribute("errorCode");
			// Missing attributes get placeholder values, so every RegistryError element still
			// yields an SException.
			if (code == null || code.length() == 0) {
				stl.notice("XdsStatusParser - received RegistryError without errorCode attribute");
				code = "Unknown.ErrorCode";
			}

			// codeContext
			String text = error.getAttribute("codeContext");
			if (text == null || text.length() == 0) {
				stl.notice("XdsStatusParser - received RegistryError without codeContext attribute");
				text = "Unknown.CodeContext";
			}

			// severity
			String severity = error.getAttribute("severity");
			if (severity == null || severity.length() == 0) {
				stl.notice("XdsStatusParser - received RegistryError without severity attribute - use Error");
				// This default contains neither "warn" nor "info", so it maps to ERROR below.
				severity = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error";
			}

			// location
			String location = error.getAttribute("location");
			if (location == null || location.length() == 0) {
				stl.notice("XdsStatusParser - received RegistryError without location attribute");
				location = "Unknown.Location";
			}

			// create STLLevel
			STLLevel level = STLLevel.ERROR; // if severity can't be parsed
			// Case-insensitive substring test with warn checked before info. For example,
			// "...ErrorSeverityType:Warning" gives WARN, and a value containing both words also
			// gives WARN.
			if (severity.toLowerCase().indexOf("warn") != -1) {
				level = STLLevel.WARN;
			} else if (severity.toLowerCase().indexOf("info") != -1) {
				level = STLLevel.INFO;
			}

			// create SExceptionInfo from level, text and code
			SExceptionInfo sei = new SExceptionInfo(level, text, code);

			// create s-exception
			registryErrors.add(new SException(sei, location));
		}

		stl.debug("XdsStatusParser - found '" + registryErrors.size() + "' RegistryErrors");
	}
}
