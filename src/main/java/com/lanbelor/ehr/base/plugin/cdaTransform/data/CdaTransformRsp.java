/*
 * Holds the results of a transform: up to three byte arrays for HTML, PDF and a CDA level 1
 * document, each paired with its own MIME type string, on top of the shared response base. A null
 * array marks an output that is absent. The default constructor starts with all three arrays null
 * and every MIME type empty, and the setters can fill them in one at a time. toString reports only
 * which arrays are present, along with the three MIME types.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class  CdaTransformRsp
    extends EhrResponseBase
{
  /**
   * Serial version UID
   */
  private static final long serialVersionUID = -1142785073908266737L;

  /**
   * The three output arrays are stored by reference. The constructor, setters and getters never
   * copy them, so a caller that changes a returned array changes this response.
   */
  private byte[] byteHtml;
  private byte[] bytePdf;
  private byte[] byteCdaLevel1;
  private String strHtmlMimeType;
  private String strPdfMimeType;
  private String strCdaLevel1MimeType;

  /**
   * Default constructor
   */
  public CdaTransformRsp()
  {
    // With all outputs null, a default response logs "{null}" for each of Html, Pdf and
    // byteCdaLevel1.
    this.byteHtml = null;
    this.bytePdf = null;
    this.byteCdaLevel1 = null;
    this.strHtmlMimeType  = "";
    this.strPdfMimeType  = "";
    this.strCdaLevel1MimeType = "";
  }

  /**
   * Constructor.
   * @param byteHtml rendered (transformed) CDA document in HTML form
   * @param bytePdf rendered (transformed) CDA document in PDF form
   * @param byteCdaLevel1 CDA level 1 document
   * @param strHtmlMimeType HTML MIME type of rendered document
   * @param strPdfMimeType PDF MIME type of rendered document
   * @param strCdaLevel1MimeType CDA level 1 document MIME type
   */
  public CdaTransformRsp(byte[] byteHtml,
                         byte[] bytePdf,
                         byte[] byteCdaLevel1,
                         String strHtmlMimeType,
                         String strPdfMimeType,
                         String strCdaLevel1MimeType)
  {
    this.byteHtml = byteHtml;
    this.bytePdf = bytePdf;
    this.byteCdaLevel1 = byteCdaLevel1;
    this.strHtmlMimeType = strHtmlMimeType;
    this.strPdfMimeType = strPdfMimeType;
    this.strCdaLevel1MimeType = strCdaLevel1MimeType;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String  toString()
  {
    StringBuffer sb = toStringBaseResponse(this.getClass());

    // Each array appears only as "{is set}" or "{null}", so the HTML or PDF bytes never reach the
    // log. An empty but non-null array still counts as set.
    sb.append("Html :" + ((this.byteHtml != null) ? "{is set}" : "{null}") + "\n");
    sb.append("Pdf :" + ((this.bytePdf != null) ? "{is set}" : "{null}") + "\n");
    sb.append("byteCdaLevel1 :" + ((this.byteCdaLevel1!= null) ? "{is set}" : "{null}") + "\n");
    sb.append("HtmlMimeType :" + this.strHtmlMimeType + "\n");
    sb.append("PdfMimeType :" + this.strPdfMimeType + "\n");
    sb.append("CdaLevel1MimeType :" + this.strCdaLevel1MimeType);

    return sb.toString();
  }

  public byte[] getHtml()
  {
    return this.byteHtml;
  }

  public void setHtml(byte[] byteHtml)
  {
    this.byteHtml = byteHtml;
  }

  public byte[] getPdf()
  {
    return this.bytePdf;
  }

  public void setPdf(byte[] bytePdf)
  {
    this.bytePdf = bytePdf;
  }

  public byte[] getCdaLevel1()
  {
    return this.byteCdaLevel1;
  }

  public void setCdaLevel1(byte[] byteCdaLevel1)
  {
    this.byteCdaLevel1 = byteCdaLevel1;
  }

  public String getHtmlMimeType()
  {
    return this.strHtmlMimeType;
  }

  public void setHtmlMimeType(String strMimeType)
  {
    this.strHtmlMimeType = strMimeType;
  }

  public String getPdfMimeType()
  {
    return this.strPdfMimeType;
  }

  public void setPdfMimeType(String strMimeType)
  {
    this.strPdfMimeType = strMimeType;
  }

  public String getCdaLevel1MimeType()
  {
    return this.strCdaLevel1MimeType;
  }

  public void setCdaLevel1MimeType(String strMimeType)
  {
    this.strCdaLevel1MimeType = strMimeType;
  }
}
