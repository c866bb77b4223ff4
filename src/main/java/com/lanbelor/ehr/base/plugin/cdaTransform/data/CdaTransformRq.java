/*
 * Asks for a CDA document, given as raw bytes, to be transformed into up to three outputs chosen
 * by flags: HTML, PDF and a CDA level 1 document. The document travels with a class code, a
 * locale, two style URLs and a style theme. The no-argument constructor asks for HTML only, with
 * every string setting empty. The five-argument constructor takes the document, the class code and
 * the flags and leaves the other four strings empty. The full constructor sets every field.
 * Setters can change any field afterwards.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

public class CdaTransformRq
    extends EhrRequestBase
{
  private static final long serialVersionUID = -7111383123826231818L;

  /**
   * The array is held by reference: neither the constructors nor setCda copy it, so later writes
   * to the caller's array show up here and through getCda.
   */
  private byte[] byteCda;
  private String strClassCode;
  private String strLocale;
  private String strBaseStyleUrl;
  private String strPdfBaseStyleUrl;
  private String strStyleTheme;
  private boolean bolRenderHtml;
  private boolean bolRenderPdf;
  private boolean bolRenderCdaLevel1;

  public CdaTransformRq()
  {
    this.byteCda              = null;
    this.strClassCode         = "";
    this.strLocale            = "";
    this.strBaseStyleUrl      = "";
    this.strPdfBaseStyleUrl   = "";
    this.strStyleTheme        = "";
    // HTML is the only output switched on by default. A request built with no arguments and given
    // only setCda therefore asks for HTML and no PDF or level 1 document.
    this.bolRenderHtml        = true;
    this.bolRenderPdf         = false;
    this.bolRenderCdaLevel1   = false;
  }

  public CdaTransformRq(byte[] byteCda, String strClassCode, String strLocale, String strBaseStyleUrl,
   String strPdfBaseStyleUrl, String strStyleTheme, boolean bolRenderHtml, boolean bolRenderPdf, boolean bolRenderCdaLevel1)
  {
    this.byteCda              = byteCda;
    this.strClassCode         = strClassCode;
    this.strLocale            = strLocale;
    this.strBaseStyleUrl      = strBaseStyleUrl;
    this.strPdfBaseStyleUrl   = strPdfBaseStyleUrl;
    this.strStyleTheme        = strStyleTheme;
    this.bolRenderHtml        = bolRenderHtml;
    this.bolRenderPdf         = bolRenderPdf;
    this.bolRenderCdaLevel1   = bolRenderCdaLevel1;
  }

  /**
   * A shorter form for callers that need no locale or styling. The four string settings become
   * empty, matching the no-argument defaults.
   */
  public CdaTransformRq(byte[] byteCda, String strClassCode, boolean bolRenderHtml, boolean bolRenderPdf, boolean bolRenderCdaLevel1)
  {
    this.byteCda = byteCda;
    this.strClassCode = strClassCode;
    this.strLocale = "";
    this.strBaseStyleUrl = "";
    this.strPdfBaseStyleUrl = "";
    this.strStyleTheme = "";
    this.bolRenderHtml = bolRenderHtml;
    this.bolRenderPdf = bolRenderPdf;
    this.bolRenderCdaLevel1 = bolRenderCdaLevel1;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = toStringBaseRequest(this.getClass());

    // The document bytes are reported only as present or null, so a large document does not fill
    // the log.
    sb.append("Cda :" + ((this.byteCda != null) ? "{is set}" : "{null}") + "\n");
    sb.append("ClassCode :" + this.strClassCode + "\n");
    sb.append("BaseStyleUrl :" + this.strBaseStyleUrl + "\n");
    sb.append("PdfBaseStyleUrl :" + this.strPdfBaseStyleUrl + "\n");
    sb.append("StyleTheme :" + this.strStyleTheme  + "\n");
    sb.append("RenderHtml :" + this.bolRenderHtml + "\n");
    sb.append("RenderPdf :" + this.bolRenderPdf + "\n");
    sb.append("RenderCdaLevel1 :" + this.bolRenderCdaLevel1);

    return sb.toString();
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getCda()
  {
    return byteCda;
  }

  public void setCda(byte[] byteCda)
  {
    this.byteCda = byteCda;
  }

  public String getClassCode()
  {
    return strClassCode;
  }

  public void setClassCode(String strClassCode)
  {
    this.strClassCode = strClassCode;
  }

  public String getLocale()
  {
    return strLocale;
  }

  public void setLocale(String strLocale)
  {
    this.strLocale = strLocale;
  }

  public String getBaseStyleUrl()
  {
    return strBaseStyleUrl;
  }

  public void setBaseStyleUrl(String strBaseStyleUrl)
  {
    this.strBaseStyleUrl = strBaseStyleUrl;
  }

  public String getPdfBaseStyleUrl()
  {
    return strPdfBaseStyleUrl;
  }

  public void setPdfBaseStyleUrl(String strPdfBaseStyleUrl)
  {
    this.strPdfBaseStyleUrl = strPdfBaseStyleUrl;
  }

  public String getStyleTheme()
  {
    return strStyleTheme;
  }

  public void setStyleTheme(String strStyleTheme)
  {
    this.strStyleTheme = strStyleTheme;
  }

  public boolean isRenderHtml()
  {
    return bolRenderHtml;
  }

  public void setRenderHtml(boolean bolRenderHtml)
  {
    this.bolRenderHtml = bolRenderHtml;
  }

  public boolean isRenderPdf()
  {
    return bolRenderPdf;
  }

  public void setRenderPdf(boolean bolRenderPdf)
  {
    this.bolRenderPdf = bolRenderPdf;
  }

  public boolean isRenderCdaLevel1()
  {
    return bolRenderCdaLevel1;
  }

  public void setRenderCdaLevel1(boolean bolRenderCdaLevel1)
  {
    this.bolRenderCdaLevel1 = bolRenderCdaLevel1;
  }
}
