package com.lanbelor.proxy.server;

import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.generalpurpose.utils.bytes.Bytes;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Implementation of the IHE XDS Document Repository Proxy Service
 */
public class SXRepProxyService extends SProxyBaseSoapServer
{
	/** Such as 'XdsRepositoryProxy' */
	public static final String serviceName = "XdsRepositoryProxy";

	private static final String cdaTransformCodeMapName = "cdaTransformerService";
	private static final String
		 URLPARAM_MHD_RETRIEVE_URL = "mhdRetrieveUrl";

	public SXRepProxyService()
	{
		super(serviceName, "repository.wsdl", "urn:ihe:iti:xds-b:2007");
		mapPortContextPath.put("DocumentRepository_Port_Soap11", "/EldaZo/repository");
		mapPortContextPath.put("DocumentRepository_Port_Soap12", "/EldaZo/repository");
		mapRequestResponseActions.put("urn:ihe:iti:2007:RetrieveDocumentSet", "urn:ihe:iti:2007:RetrieveDocumentSetResponse");
		mapRequestResponseActions.put("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse");

	}//CONSTRUCTOR

	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest http_request, String requestAction) throws IOException
	{
		return handleMessage(requestMessage, http_request, requestAction);
	}//SOAP12REQUEST

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception
	{
		return XdsUtil.createXDSErrorRsp(requestAddr, ProxyUtil.getAction(requestAction), requestUrl, getRequestMessageID(requestMessage), e, log);
	}//HANDLESPECIFICERROR

	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage)
	{
		return fullRequestAction.replaceAll("urn:ihe:iti:2007:", "");
	}//GETREADABLERQACTION

	/**
	 * Retrieves a document via MHD and transforms CDA or XDW documents to HTML
	 */
	@Override
	protected void executeHttp(HttpServletRequest http_request, HttpServletResponse http_response) throws IOException
	{
		ArchiveLogMessage t = createLog("executeHttpForMHDRetrieve");
		CodeMap codeMapCdaTransform = null;
		try
		{
			String queryString = http_request.getQueryString();
			t.addFine("SXRepProxyService.executeHttp: queryString: " + queryString);

			String mhdRetrieveUrl = http_request.getParameter(URLPARAM_MHD_RETRIEVE_URL);
			if(mhdRetrieveUrl == null)
			{
				t.addFine("SXRepProxyService.executeHttp: no "+URLPARAM_MHD_RETRIEVE_URL+" found --> no MHD-CDA/XDW-Transform performed");
				byeBye(http_request, http_response);
				return;
			}

			try
			{
				codeMapCdaTransform = ProxyCodeMapper.getCodeMapper().getCodeMap(cdaTransformCodeMapName);
				if(codeMapCdaTransform == null) throw new Exception("no codeMap '"+cdaTransformCodeMapName+"' found --> no MHD-CDA-Transform performed");
			}
			catch(Exception e)
			{
				t.addFine("SXRepProxyService.executeHttp: could not access codeMap '"+cdaTransformCodeMapName+"' --> no MHD-CDA/XDW-Transform performed");
				byeBye(http_request, http_response);
				return;
			}

			//PURGE-START: purge mhdRetrieveUrl from _format-param...
			mhdRetrieveUrl = purgeFormatFromMHDUrl(mhdRetrieveUrl); //may throw exception...
			t.addInfo("SXRepProxyService.executeHttp: purged "+URLPARAM_MHD_RETRIEVE_URL+": " + mhdRetrieveUrl);
			//PURGE-END
			if(!isRepositoryHost(new URL(mhdRetrieveUrl))) throw new IOException("MHD-retrieve URL '"+mhdRetrieveUrl+"' is not on the host of a configured repository destination");

			//RETRIEVE-START: http-request to mhd-retrieve...
			byte[] docBees;
			try
			{
				docBees = ProxyUtil.sendHttp(mhdRetrieveUrl, null, t);
				if(docBees == null) throw new Exception("MHD-retrieve wasn't successful. Document is NULL.");
			}
			catch(Exception e)
			{
				t.addError(e.getMessage(), e);
				throw new IOException("Error occurred when try to retrieve document via MHD from URL '"+mhdRetrieveUrl+"': " + e.getMessage());
			}
			//RETRIEVE-END

			//TRANSFORM-START: transform byte array (if it is a CDA or XDW document)
			boolean isXDW = (Bytes.indexOfKPM(docBees, "XDW.WorkflowDocument".getBytes(), 0) >= 0);
			boolean isCDA = (Bytes.indexOfKPM(docBees, "ClinicalDocument".getBytes(), 0) >= 0);
			t.addFine("SXRepProxyService.executeHttp: isXDW: "+isXDW+", isCDA: "+isCDA);
			if(isCDA || isXDW) //is a CDA or XDW document
			{
				t.fine("SXRepProxyService.executeHttp: --> Transform CDA / XDW to HTML.");
				transform(docBees, http_response, isXDW, codeMapCdaTransform, t); //may throw exception...
			}
			else //not a CDA or XDW document --> no transformation
			{
				t.fine("SXRepProxyService.executeHttp: No clinical document or workflow document --> write documentBytes to output stream.");
				http_response.getOutputStream().write(docBees);
			}
			//TRANSFORM-END

		}
		finally { t.log();	}
	}//HTTP
	/**
	 * purge a url: remove _format=xml or _format=json parameter
	 */
	private static String purgeFormatFromMHDUrl(String url) throws UnsupportedEncodingException
	{
		String decodedUrl = URLDecoder.decode(url, "UTF-8");
		String purgedUrl = decodedUrl.replaceAll("\\?_format=json&", "\\?"); //case: _format is first and it is not the last param
		purgedUrl = purgedUrl.replaceAll("\\?_format=xml&", "\\?"); //case: _format is first and it is not the last param
		purgedUrl = purgedUrl.replaceAll("\\?_format=json", "\\?"); //case: _format is last
		purgedUrl = purgedUrl.replaceAll("\\?_format=xml", "\\?"); //case: _format is last
		purgedUrl = purgedUrl.replaceAll("&_format=json", ""); //case: _format is not first and not the last param
		purgedUrl = purgedUrl.replaceAll("&_format=xml", ""); //case: _format is not first and not the last param
		return purgedUrl;
	}

	/**
	 * true if url has the protocol, host and port of a configured destination of the repository proxy services
	 */
	private static boolean isRepositoryHost(URL url) throws IOException
	{
		for(ProxyService service : ProxyDevice.instanceNullAble().getMapProxyServices().values())
		{
			String dst = service.getDestination().getSimpleDestination();
			if(!service.getProxyServiceType().equals(serviceName) || dst == null || !dst.startsWith("http")) continue;
			URL dstUrl = new URL(dst);
			if(dstUrl.getProtocol().equals(url.getProtocol()) && dstUrl.getHost().equalsIgnoreCase(url.getHost()) && dstUrl.getPort() == url.getPort()) return true;
		}
		return false;
	}

	/**
	 * Transform CDA or XDW to HTML
	 */
	private void transform(byte[] docBees, HttpServletResponse http_response, boolean isXDW, CodeMap codeMapCdaTransform, ArchiveLogMessage t) throws IOException
	{
		//XML CREATION
		Document xmlDocument = null;
		try { xmlDocument = XmlCreator.createDocument(docBees); }
		catch(Exception e)
		{
			t.addError(e.getMessage(), e);
			throw new IOException("Error occurred when try to transform byte array to XML: " + e.getMessage());
		}

		try
		{
			//XML TRANSFORMATION
			String strBaseStyleURL = codeMapCdaTransform.getNotNull("BaseStyleURL"); //must be available
			String strDateFormat = codeMapCdaTransform.getCIValue("DateFormat", "dd.MM.yyyy");
			String strTimeFormat = codeMapCdaTransform.getCIValue("TimeFormat", "HH:mm:ss");
			String strTranslationLanguage = codeMapCdaTransform.getCIValue("Lang", "en");
			String strEncoding = codeMapCdaTransform.getCIValue("Encoding", "UTF-8");
			String strStylesheet = codeMapCdaTransform.getCIValue((isXDW ? "XDW.Stylesheet" : "Stylesheet"), "SpiritStylesheet.xsl");
			t.addFine("SXRepProxyService.transform: TransformSettings: " +
				"\nBaseStyleURL: "+strBaseStyleURL+"\nStylesheet: "+strStylesheet+"\nDateFormat: "+strDateFormat+"\nTimeFormat: "+strTimeFormat+"\nLanguage: "+strTranslationLanguage+"\nEncoding: "+strEncoding);

			CdaTransformer transformer = new com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer();
			InputStream stylesheetStream = transformer.getStylesheet(strStylesheet);
			ByteArrayOutputStream htmlOutStream = new com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer().transformXmlToHtml(
					xmlDocument, strBaseStyleURL, stylesheetStream,
					strEncoding, strDateFormat, strTimeFormat, strTranslationLanguage, null);

			//Send Response
			t.fine("SXRepProxyService.transform: Write html bytes to output stream.");
			http_response.setContentType("text/html");
			http_response.setCharacterEncoding(strEncoding);
			http_response.getOutputStream().write(htmlOutStream.toByteArray());
			htmlOutStream.close();
		}
		catch(Exception e)
		{
			t.addError(e.getMessage(), e);
			throw new IOException("Error occurred when try to transform xml to html: " + e.getMessage());
		}
	}//TRANSFORM

	/**
	 * Delegates to the base implementation of executeHttp
	 */
	private void byeBye(HttpServletRequest http_request, HttpServletResponse http_response) throws IOException
	{
		super.executeHttp(http_request, http_response);
	}//BYEBYE
}//CLASS
