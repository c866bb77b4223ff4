package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.io.InputStream;

/**
 * Parameters to render a CDA Document with structured data.
 *
 */
public class  CdaRenderRq
extends EhrRequestBase
{
  /**
   * Serial version UID
   */
  private static final long serialVersionUID = -7111383123826231818L;

  /**
   * Held by reference; this class never reads, copies or closes the stream, so whoever supplies it
   * keeps ownership of it.
   */
  private InputStream  objCdaStream;
  private String       strClassCode;

  /**
   * Default constructor.
   */
  public CdaRenderRq()
  {
    this.objCdaStream = null;
    this.strClassCode = "";
  }

  /**
   * Constructor.
   * @param objCdaStream CDA document to render
   * @param strClassCode class code of CDA document to render
   */
  public CdaRenderRq(InputStream objCdaStream, String strClassCode)
  {
    // Stored as given with no null check; a null class code prints as "null".
    this.objCdaStream = objCdaStream;
    this.strClassCode = strClassCode;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String  toString()
  {
    StringBuffer sb = toStringBaseRequest(this.getClass());

    // Only presence is printed, because reading the stream here would consume it.
    sb.append("Cda :" + ((this.objCdaStream != null) ? "{is set}" : "{null}") + "\n");
    sb.append("ClassCode :" + this.strClassCode);

    return sb.toString();
  }

  /**
   * @return CDA document to render
   */
  public InputStream getCda()
  {
    return objCdaStream;
  }

  /**
   * @param objCdaStream CDA document to render
   */
  public void setCda(InputStream objCdaStream)
  {
    this.objCdaStream = objCdaStream;
  }

  /**
   * @return class code representing CDA type description
   */
  public String getClassCode()
  {
    return strClassCode;
  }

  /**
   * @param strClassCode class code representing CDA type description
   */
  public void setClassCode(String strClassCode)
  {
    this.strClassCode = strClassCode;
  }
}
