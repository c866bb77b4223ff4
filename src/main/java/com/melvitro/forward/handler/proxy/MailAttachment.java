/*
 * Holds one mail attachment's content type, name, description and raw bytes, set in the
 * constructor. The byte array is stored and returned as the same reference.
 */
package com.melvitro.forward.handler.proxy;

public class MailAttachment
  {
  private String name,dsc;
  private byte[]  data;
  private String contentType;


  /**
   * Content type comes first here, unlike the field order.
   */
  public MailAttachment( String contentType,String name,String dsc , byte[] data )
    {
    this.name = name;
    this.dsc = dsc;
    this.data = data;
    this.contentType = contentType;
    }
  public String getName( )
    {
    return name;
    }
  public String getDsc( )
    {
    return dsc;
    }
  public byte[] getData( )
    {
    return data;
    }
  public String getContentType( )
    {
    return contentType;
    }
  }
