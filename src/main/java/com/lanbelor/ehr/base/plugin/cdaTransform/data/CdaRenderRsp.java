/*
 * Holds the outcome of a render: a stream with the transformed CDA document and its MIME type, on
 * top of the shared response base. The stream is stored as passed, and this class never reads or
 * closes it, so it reaches the caller of getTransformedCdaStream as the producer left it.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.io.InputStream;

/**
 * Parameters representing rendered CDA document.
 *
 */
public class  CdaRenderRsp
 extends EhrResponseBase
{
  /**
   * Serial version UID
   */
  private static final long serialVersionUID = -1142785073908266737L;

  private InputStream  objTransformedCdaStream;
  private String       strMimeType;

  /**
   * Default constructor
   */
  public CdaRenderRsp()
  {
    this.objTransformedCdaStream = null;
    // The MIME type starts empty rather than null, so a default response prints "MimeType :" with
    // nothing after it.
    this.strMimeType = "";
  }

  /**
   * Constructor.
   * @param strTransformedCdaStream rendered (transformed) CDA document
   * @param strMimeType MIME type
   */
  public CdaRenderRsp(InputStream strTransformedCdaStream, String strMimeType)
  {
    this.objTransformedCdaStream = strTransformedCdaStream;
    this.strMimeType             = strMimeType;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String  toString()
  {
    StringBuffer sb = toStringBaseResponse(this.getClass());

    // Only whether the stream is present is shown, as "{is set}" or "{null}", so logging never
    // reads from the stream.
    sb.append("Cda :" + ((this.objTransformedCdaStream != null) ? "{is set}" : "{null}") + "\n");
    sb.append("MimeType :" + this.strMimeType);

    return sb.toString();
  }

  public InputStream getTransformedCdaStream()
  {
    return this.objTransformedCdaStream;
  }

  public void setTransformedCdaStream(InputStream objTransformedCdaStream)
  {
    this.objTransformedCdaStream = objTransformedCdaStream;
  }

  public String getMimeType()
  {
    return this.strMimeType;
  }

  public void setMimeType(String strMimeType)
  {
    this.strMimeType = strMimeType;
  }
}
