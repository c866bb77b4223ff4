/*
 * Serves two operations through exec wrappers: transformCda renders a CDA document into any mix of
 * HTML, PDF and CDA level 1 according to the request flags, and renderCda picks one rendering from
 * the plug-in's configured CdaRenderType and returns it as a stream. renderCda reuses
 * _transformCda by building a request with exactly the flag of that type set. Settings flow from
 * the configured CdaStylesheet, and non-blank request values override it. Each rendering opens its
 * own stylesheet stream because CdaTransformer closes the stream after each transform.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.handler;

import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformPluginCfg;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.transaction.Transaction;

import config.data.CdaStylesheet;
import config.loader.CdaRenderTypeValuesLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Renders CDA documents for the CDA transform plug-in ("CdaTransformHandler"). The stylesheet and
 * its settings are those configured for the document's class code, else the default ones (see
 * {@link CdaTransformPluginCfg}); base style URLs and locale of a request override the configured
 * ones.
 */
public class CdaTransformHandler extends EhrBasePluginHandler<CdaTransformPluginCfg>
{
  public static final String HANDLER_NAME = "CdaTransformHandler";

  public static final String MIME_HTML = "text/html";
  public static final String MIME_PDF = "application/pdf";
  /**
   * CDA level 1 output and an unrendered CDA document are both reported with this type.
   */
  public static final String MIME_CDA = "text/xml";

  @Override
  protected String getHandlerName()
  {
    return HANDLER_NAME;
  }

  /**
   * Bound to this handler under the operation name "transformCda"; exec only delegates to
   * _transformCda.
   */
  private SHandlerExecRspRq<CdaTransformRsp, CdaTransformRq> _transformCdaExec = new SHandlerExecRspRq<CdaTransformRsp, CdaTransformRq>(this, "transformCda")
  {
    @Override
    protected CdaTransformRsp exec(CdaTransformRq rq, Transaction t) throws Exception
    {
      return _transformCda(rq, t);
    }
  };

  public SHandlerExecRspRq<CdaTransformRsp, CdaTransformRq> getTransformCdaExec()
  {
    return _transformCdaExec;
  }

  private SHandlerExecRspRq<CdaRenderRsp, CdaRenderRq> _renderCdaExec = new SHandlerExecRspRq<CdaRenderRsp, CdaRenderRq>(this, "renderCda")
  {
    @Override
    protected CdaRenderRsp exec(CdaRenderRq rq, Transaction t) throws Exception
    {
      return _renderCda(rq, t);
    }
  };

  public SHandlerExecRspRq<CdaRenderRsp, CdaRenderRq> getRenderCdaExec()
  {
    return _renderCdaExec;
  }

  private CdaTransformRsp _transformCda(CdaTransformRq rq, Transaction t) throws Exception
  {
    if (rq.getCda() == null)
      throw new EhrException(EhrExceptionCode.CDA_TRANSFORM, "no CDA document in the request");
    // The document is parsed once and shared by all renderings; none of them changes it, since the
    // level 1 path imports a copy.
    Document doc = CdaTransformer.parse(rq.getCda());
    CdaStylesheet css = _stylesheet(rq.getClassCode(), t);
    // A request value wins only when it is non-blank; otherwise the configured URL is used.
    String baseUrl = _notEmpty(rq.getBaseStyleUrl()) ? rq.getBaseStyleUrl() : css.getBaseStyleUrl();
    String pdfBaseUrl = _notEmpty(rq.getPdfBaseStyleUrl()) ? rq.getPdfBaseStyleUrl() : css.getPdfBaseStyleUrl();
    HashMap<String, Object> params = _params(css, rq.getStyleTheme());
    CdaTransformer tr = new CdaTransformer();

    CdaTransformRsp rsp = new CdaTransformRsp();
    // The flags are independent, so when none is set the response comes back with every field
    // empty.
    if (rq.isRenderHtml())
    {
      // getStylesheet is called again for each rendering because the previous stream has already
      // been closed.
      rsp.setHtml(tr.transformXmlToHtml(doc, baseUrl, tr.getStylesheet(css.getStylesheet()), css.getEncoding(), css.getDateFormat(), css.getTimeFormat(),
                                        _language(rq.getLocale(), css), params, css.isTranslateLabels()).toByteArray());
      rsp.setHtmlMimeType(MIME_HTML);
      t.addInfo("CdaTransformHandler.transformCda: HTML " + rsp.getHtml().length + " bytes with " + css.getStylesheet());
    }
    if (rq.isRenderPdf())
    {
      rsp.setPdf(tr.transformXmlToPdf(doc, pdfBaseUrl, tr.getStylesheet(css.getStylesheet()), css.getEncoding(), css.getDateFormat(), css.getTimeFormat(),
                                      _language(rq.getLocale(), css), params, css.isTranslateLabels()).toByteArray());
      rsp.setPdfMimeType(MIME_PDF);
      t.addInfo("CdaTransformHandler.transformCda: PDF " + rsp.getPdf().length + " bytes with " + css.getStylesheet());
    }
    if (rq.isRenderCdaLevel1())
    {
      // This path receives only the stylesheet name and opens the stream itself. It translates
      // labels only when a locale is given, regardless of the configured translateLabels setting.
      Document l1 = tr.transformCdaL3ToL1(doc, pdfBaseUrl, css.getStylesheet(), css.getEncoding(), css.getDateFormat(), css.getTimeFormat(),
                                          _language(rq.getLocale(), css));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new XmlSerializer().serialize(l1, out);
      rsp.setCdaLevel1(out.toByteArray());
      rsp.setCdaLevel1MimeType(MIME_CDA);
      t.addInfo("CdaTransformHandler.transformCda: CDA level 1 " + rsp.getCdaLevel1().length + " bytes");
    }
    return rsp;
  }

  private CdaRenderRsp _renderCda(CdaRenderRq rq, Transaction t) throws Exception
  {
    if (rq.getCda() == null)
      throw new EhrException(EhrExceptionCode.CDA_TRANSFORM, "no CDA document in the request");
    // The stream is read fully into bytes so it can either be returned unchanged or be parsed by
    // _transformCda.
    byte[] cda = FileSystemUtil.readBytesFromStream(rq.getCda());
    String type = getCfg().getStringValueFor(CdaTransformPluginCfg.STR_CdaRenderType);
    t.addInfo("CdaTransformHandler.renderCda: render type " + type + ", class code " + rq.getClassCode());
    // A blank type or the CDA type returns the original bytes without parsing or any stylesheet
    // lookup.
    if (type == null || type.length() == 0 || CdaRenderTypeValuesLoader.CDARENDERTYPE_CDA.equals(type))
      return new CdaRenderRsp(new ByteArrayInputStream(cda), MIME_CDA);
    boolean html = CdaRenderTypeValuesLoader.CDARENDERTYPE_HTML.equals(type);
    boolean pdf = CdaRenderTypeValuesLoader.CDARENDERTYPE_PDF.equals(type);
    boolean l1 = CdaRenderTypeValuesLoader.CDARENDERTYPE_CDA_LEVEL1.equals(type);
    if (!html && !pdf && !l1)
      throw new EhrException(EhrExceptionCode.CDA_TRANSFORM, "unknown CdaRenderType " + type);
    // Only the flag matching the type is set, so only that rendering is produced and then
    // returned.
    CdaTransformRsp rsp = _transformCda(new CdaTransformRq(cda, rq.getClassCode(), html, pdf, l1), t);
    if (html)
      return new CdaRenderRsp(new ByteArrayInputStream(rsp.getHtml()), rsp.getHtmlMimeType());
    if (pdf)
      return new CdaRenderRsp(new ByteArrayInputStream(rsp.getPdf()), rsp.getPdfMimeType());
    return new CdaRenderRsp(new ByteArrayInputStream(rsp.getCdaLevel1()), rsp.getCdaLevel1MimeType());
  }

  private CdaStylesheet _stylesheet(String strClassCode, Transaction t) throws EhrException
  {
    // A null class code skips the lookup and goes straight to the default. The log line reads the
    // default object, so a default stylesheet is expected to be configured.
    CdaStylesheet css = strClassCode == null ? null : getCfg().getStyleSheet(strClassCode);
    if (css == null)
    {
      css = getCfg().getDefaultStyleSheet();
      t.addFine("CdaTransformHandler: no stylesheet for class code " + strClassCode + ", using the default " + css.getStylesheet());
    }
    // The check runs after the fallback, so a blank default stylesheet name also ends in an
    // EhrException.
    if (!_notEmpty(css.getStylesheet()))
      throw new EhrException(EhrExceptionCode.CDA_TRANSFORM, "no stylesheet configured for class code " + strClassCode);
    return css;
  }

  private static HashMap<String, Object> _params(CdaStylesheet css, String strStyleTheme)
  {
    HashMap<String, Object> params = new HashMap<String, Object>();
    // Always passed as the text "true" or "false", so the stylesheet receives it as a string
    // rather than as a boolean.
    params.put("displayTranslation", String.valueOf(css.isDisplayTranslation()));
    if (css.getMediaEmbedding() != null)
      params.put("mediaEmbedding", css.getMediaEmbedding());
    if (_notEmpty(strStyleTheme))
      params.put("styleTheme", strStyleTheme);
    return params;
  }

  private static String _language(String strLocale, CdaStylesheet css)
  {
    // A blank locale is passed on as null, which the shorter transformer overloads treat as having
    // no language.
    return _notEmpty(strLocale) ? strLocale : null;
  }

  private static boolean _notEmpty(String s)
  {
    // Trimming makes a whitespace-only value count as empty throughout this handler.
    return s != null && s.trim().length() > 0;
  }
}
